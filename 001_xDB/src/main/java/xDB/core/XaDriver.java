package xDB.core;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * What an XA session manager needs from a driver: new sessions, and the outcome of the
 * transaction branches that the driver itself keeps prepared.
 */
public interface XaDriver {

    Object createSession();

    Xid[] recover();

    void prepare(Xid xid) throws XAException;

    void commit(Xid xid) throws XAException;

    void rollback(Xid xid) throws XAException;
}
