/*
 * Maps XA transaction ids to sessions. beginSession creates a session from the driver and
 * registers it under the Xid, and takeSession looks it up or removes it. prepare, commit, rollback
 * and recover are forwarded unchanged to the driver.
 */
package xDB.core;

import com.minetra.core.j2ee.TransactionalResourceIf;

import java.util.HashMap;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

public class XaSessionManager {
    
    private final XaDriver driver;
    
    public XaSessionManager(XaDriver drv) {
        driver = drv;
    }
    
    private final HashMap<XidWrapper, Session2> sessionsByXid = new HashMap<XidWrapper, Session2>();
    
    public TransactionalResourceIf getTransactionalResource(String userName, String password, String databaseName) {
        return new MinetraXAResource(this, userName, password, databaseName);
    }
    
    public Session2 createSession() {
        return (Session2) driver.createSession();
    }
    
    public Session2 beginSession(Xid xid) throws XAException {
        // Each Xid is wrapped in an XidWrapper before use as a map key, both here and in
        // takeSession, so lookups depend on XidWrapper's equality rather than on the caller's Xid
        // object.
        XidWrapper xidCopy = new XidWrapper(xid);
        if(sessionsByXid.containsKey(xidCopy)) {
            // Beginning again with an id already registered fails with XAER_DUPID and leaves the
            // existing session in place.
            throw new XAException(XAException.XAER_DUPID);
        }
        
        Session2 session = createSession();
        sessionsByXid.put(xidCopy, session);
        return session;
    }
    
    public Session2 takeSession(Xid xid, boolean remove) throws XAException {
        Xid xidCopy = new XidWrapper(xid);
        // Returns null when no session is registered for the id.
        return remove ? sessionsByXid.remove(xidCopy) : sessionsByXid.get(xidCopy);
    }
    
    
    public Xid[] recover() {
        return driver.recover();
    }
    
    public void prepare(Xid xid) throws XAException {
        driver.prepare(xid);
    }
    
    public void commit(Xid xid) throws XAException {
        driver.commit(xid);
    }
    
    public void rollback(Xid xid) throws XAException {
        driver.rollback(xid);
    }
}
