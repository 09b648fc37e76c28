package com.minetra.core.j2ee;

import com.minetra.core.interfaces.MinetraSessionIf;

import javax.transaction.xa.XAResource;

/**
 * A session as a resource of a transaction manager: its work runs either under an outside (XA)
 * transaction or under a local one.
 */
public interface TransactionalResourceIf extends XAResource
{
    /**
     * Ends the session of this resource.
     */
    void destroy();

    void setWaitOption(int waitOption);

    void setReadOnlyMode(boolean readOnly);

    /**
     * How long, in milliseconds, a prepared transaction may wait for its outcome.
     */
    long getPreparedStateTimeout();

    void setPreparedStateTimeout(long timeout);

    MinetraSessionIf getSession();

    void beginLocalTx();

    void commitLocalTx();

    void rollbackLocalTx();
}
