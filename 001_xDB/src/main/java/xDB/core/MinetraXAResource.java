/*
 * Adapts database sessions to XA and local transactions. A lazily opened session serves local
 * transactions through beginLocalTx, commitLocalTx and rollbackLocalTx. XA transactions get their
 * sessions from the session manager by xid: start creates or looks up a session and binds it to
 * the thread, and end unbinds it. prepare, commit and rollback take the session back out of the
 * manager. txSession marks which session is currently associated, either the local one or an XA
 * one. Every MinetraException from the session layer is rethrown as XAER_RMFAIL with the original
 * as its cause.
 */
package xDB.core;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.j2ee.TransactionalResourceIf;
import com.minetra.error.MinetraException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class MinetraXAResource implements TransactionalResourceIf {

	private final XaSessionManager sessionFactory;
	/**
	 * Session for local transactions; opened and connected on first use and kept until destroy.
	 */
	private Session2 session;
	
	/**
	 * Session tied to the running transaction; null when none. It may be the local session, and
	 * start and end test this to tell the two kinds apart.
	 */
	private Session2 txSession;
	
	private final String userName;
	private final String password;
	private final String databaseName;
	
	private int waitOption = -1;
	private boolean readOnly;
	/**
	 * Handed to each new XA session in start.
	 */
	private long preparedStateTimeout = 60000l;
	private boolean recovering;
	
	public MinetraXAResource(XaSessionManager rf, String user, String pw, String db) {
		this.sessionFactory = rf;
		this.userName = user;
		this.password = pw;
		this.databaseName = db;
	}
	
	private Session2 getOrOpenSession() {
		if (session == null) {
			session = sessionFactory.createSession();
			session.connect(userName, password, databaseName);
		}
		return session;
	}

	private Session2 getCurrentSession() {
		if (txSession == null) {
			// Callers of getSession need an active local or XA transaction.
			throw new MinetraException(400);
		}
		return txSession;
	}
	
	/** Destroy all sessions associated with this resource. */
	public void destroy() {
		// Only the local session is cleaned up; an open transaction is rolled back before
		// terminate.
		if (session != null) {
			if (session.isOpen()) {
				session.join();
				session.rollback();
			}
			session.terminate();
		}
	}
	    
    /** Set the <code>WaitOption</code> for future transactions. */
    public void setWaitOption(int waitOption) {
        this.waitOption = waitOption;
    }
    
    public void setReadOnlyMode(boolean readOnly) {
    	this.readOnly = readOnly;
    }
	
	public long getPreparedStateTimeout() {
		return preparedStateTimeout;
	}
	
	public void setPreparedStateTimeout(long timeout) {
		preparedStateTimeout = timeout;
	}
	
	public MinetraSessionIf getSession() {
		return getCurrentSession();
	}
	
	public void beginLocalTx() {
		Session2 session = getOrOpenSession();
		// Each operation runs between join and leave, with leave in finally so it also runs on
		// failure.
		session.join();
		try {
			session.setWaitOption(waitOption);
			session.setReadOnlyMode(readOnly);
			session.begin();
		} finally {
			session.leave();
		}
		// Set only after begin succeeded, so a failed begin leaves no transaction marked.
		txSession = session;
	}
	
	public void commitLocalTx() {
		Session2 session = getOrOpenSession();
		session.join();
		try {
			session.commit();
		} finally {
			session.leave();
		}
		// Stays set if commit throws, so the local transaction still counts as active.
		txSession = null;
	}
	
	public void rollbackLocalTx() {
		Session2 session = getOrOpenSession();
		session.join();
		try {
			session.rollback();
		} finally {
			session.leave();
		}
		txSession = null;
	}
	
	public void start(Xid xid, int flags) throws XAException {
		if (flags!=TMNOFLAGS && flags!=TMRESUME && flags!=TMJOIN) {
			throw new XAException(XAException.XAER_INVAL);
		}
		try {
			// already associated with a session
			if (txSession!=null) {
				// A thread already in a local transaction gets XAER_OUTSIDE; one still bound to
				// another XA branch gets XAER_PROTO.
				int code = txSession==session ?
						XAException.XAER_OUTSIDE :
						XAException.XAER_PROTO;
				throw new XAException(code);
			}
			Session2 session;
			// start a new session
			if (flags==TMNOFLAGS) {
				// New branch: the session is configured before connect and begin, then released
				// with leave until associateThread binds it below.
				session = sessionFactory.beginSession(xid);
				session.setWaitOption(waitOption);
				session.setReadOnlyMode(readOnly);
				session.setXaTransaction(true);
				session.setPreparedStateTimeout(preparedStateTimeout);
				session.connect(userName, password, databaseName);
				session.begin();
				session.leave();
			// join an existing session
			} else {
				// TMRESUME and TMJOIN need a branch the manager already holds; with false the
				// lookup leaves it there.
				session = sessionFactory.takeSession(xid, false);
				if (session==null) {
					throw new XAException(XAException.XAER_NOTA);
				}
			}
			session.associateThread();
			txSession = session;
		} catch (MinetraException xe) {
			XAException xa = new XAException(XAException.XAER_RMFAIL);
			xa.initCause(xe);
			throw xa;
		}
	}

	public void end(Xid xid, int flags) throws XAException {
		if (flags!=TMSUCCESS && flags!=TMSUSPEND && flags!=TMFAIL) {
			// end without an associated session does nothing; ending the local session is refused
			// with XAER_OUTSIDE.
			throw new XAException(XAException.XAER_INVAL);
		} else if (txSession==null) {
			// not associated with current session
			return;
		} else if (txSession==session) {
			// local transaction session
			throw new XAException(XAException.XAER_OUTSIDE);
		}
		txSession.dissociateThread();
		txSession = null;
	}
	
	public void commit(Xid xid, boolean onePhase) throws XAException {
		try {
			// With true the session is removed from the manager, since the branch finishes here;
			// with no session, the xid is left to the manager.
			Session2 session = sessionFactory.takeSession(xid, true);
			if (session!=null) {
				commitSession(session, onePhase);
			} else {
				commitUnknown(xid);
			}
		} catch (MinetraException xe) {
			XAException xa = new XAException(XAException.XAER_RMFAIL);
			xa.initCause(xe);
			throw xa;
		}
	}
	
	private void commitSession(Session2 session, boolean onePhase) throws XAException {
		session.join();
		try {
			session.commit();
		} catch (Exception e) {
			session.rollback();
			// One-phase failures report a rollback; otherwise the failure is reported as a
			// heuristic rollback. The session is terminated either way.
			int code = onePhase ? XAException.XA_RBROLLBACK : XAException.XA_HEURRB;
			XAException xa = new  XAException(code);
			xa.initCause(e);
			throw xa;
		} finally {
			session.terminate();
		}
	}
	
	private void commitUnknown(Xid xid) throws XAException {
		// no active session for this xid
		sessionFactory.commit(xid);
	}
	
	public void rollback(Xid xid) throws XAException {
		try {
			Session2 session = sessionFactory.takeSession(xid, true);
			if (session!=null) {
				rollbackSession(session);
			} else {
				rollbackUnknown(xid);
			}
		} catch (MinetraException xe) {
			XAException xa = new XAException(XAException.XAER_RMFAIL);
			xa.initCause(xe);
			throw xa;
		}
	}
	
	private void rollbackSession(Session2 session) throws XAException {
		session.join();
		try {
			session.rollback();
		} finally {
			session.terminate();
		}
	}
	
	private void rollbackUnknown(Xid xid) throws XAException {
		// no active session for this xid
		sessionFactory.rollback(xid);
	}
	
	public void forget(Xid xid) throws XAException {
		assert sessionFactory.takeSession(xid, true)==null;
		sessionFactory.rollback(xid);
	}
	
	public int getTransactionTimeout() throws XAException {
		return 0;
	}
	
	public boolean isSameRM(XAResource xares) throws XAException {
		if (xares instanceof MinetraXAResource) {
			// Two resources count as one resource manager only when they share the same session
			// manager instance.
			return ((MinetraXAResource) xares).sessionFactory==sessionFactory;
		} else {
			return false;
		}
	}

	public int prepare(Xid xid) throws XAException {
		try {
			Session2 session = sessionFactory.takeSession(xid, false);
			if (session==null) {
				throw new XAException(XAException.XAER_NOTA);
			}
			session.join();
			// -1 stays as the status when prepare throws, so the failure path below runs.
			int status = -1;
			Exception exception = null;
			try {
				try {
					status = session.prepare(xid);
				} catch (Exception e) {
					exception = e;
				}
				// A nonzero status or an exception removes, rolls back and terminates the branch
				// before the result or XA_RBROLLBACK goes out.
				if (status!=0) {
					// take the session out of the manager
					sessionFactory.takeSession(xid, true);
					// close session/rollback/terminate
					session.rollback();
					session.terminate();
				}
				if (exception!=null) {
					XAException xa = new XAException(XAException.XA_RBROLLBACK);
					xa.initCause(exception);
					throw xa;
				}
				return status;
			} finally {
				session.leave();
			}
		} catch (MinetraException xe) {
			XAException xa = new XAException(XAException.XAER_RMFAIL);
			xa.initCause(xe);
			throw xa;
		}
	}

	public Xid[] recover(int flags) throws XAException {
		// Flags are compared by equality, so combined flags such as TMSTARTRSCAN|TMENDRSCAN are
		// rejected with XAER_INVAL.
		boolean start = flags==TMSTARTRSCAN;
		boolean end = flags==TMENDRSCAN;
		boolean auto = flags==TMNOFLAGS;
		if (!start && !end && !auto) {
			throw new XAException(XAException.XAER_INVAL);
		}
		try {
			if (start) {
				recovering = true;
				// All in-doubt xids come back in the start call; later TMNOFLAGS calls in the same
				// scan return an empty array.
				return sessionFactory.recover();
			} else if (auto) {
				if (recovering) {
					return new Xid[0];
				} else {
					throw new XAException(XAException.XAER_INVAL);
				}
			} else {
				// TMENDRSCAN without an open scan is a protocol error; otherwise it closes the
				// scan.
				if (!recovering) {
					throw new XAException(XAException.XAER_INVAL);
				}
				recovering = false;
				return new Xid[0];
			}
		} catch (MinetraException xe) {
			XAException xa = new XAException(XAException.XAER_RMFAIL);
			xa.initCause(xe);
			throw xa;
		}			
	}

	/** Method not implemented. */
	public boolean setTransactionTimeout(int seconds) throws XAException {
		return false;
	}
}
