package xDB.core;

import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The session as the API sees it: it connects as a user, to a database or to the federation, and
 * runs its work in transactions.
 */
public abstract class SessionImpl extends Session {

    /** The user who owns the federation. */
    public static final String SUPERUSER = "superuser";

    private boolean superuser;

    SessionImpl(Server server, long id) {
        super(server, id);
    }

    /**
     * Connects as a user. Without a database name only the superuser may connect, to the
     * federation; the superuser may also connect to any database.
     */
    public void connect(String user, String password, String databaseName) {
        checkOpen();
        if (transaction != null)
            throw new MinetraException(107);
        Database2 db = null;
        if (databaseName != null) {
            db = server.getDatabase(databaseName);
            if (db == null)
                throw new MinetraException(121, databaseName);
        }
        boolean isSuperuser = SUPERUSER.equals(user);
        boolean accepted;
        if (isSuperuser)
            accepted = server.checkSuperuserPassword(password);
        else
            accepted = db != null && user != null && password != null && db.checkUser(user, password);
        if (!accepted)
            throw new MinetraException(120, user);
        superuser = isSuperuser;
        database = db;
        connected = true;
        join();
    }

    public boolean isSuperuser() {
        return superuser;
    }

    public MinetraFederationIf getFederation() {
        checkOpen();
        checkPageAccess();
        return new FederationImpl(this);
    }

    public void setReadOnlyMode(boolean readOnly) {
        readOnlyMode = readOnly;
    }

    public void setWaitOption(int waitOption) {
        this.waitOption = waitOption;
    }

    public boolean isOpen() {
        return transaction != null;
    }

    /**
     * Ends the session; an open transaction is rolled back.
     */
    public void terminate() {
        if (terminated)
            return;
        if (transaction != null)
            rollback();
        terminated = true;
        leave();
        server.sessionEnded(this);
    }

    public MinetraXQueryCompilerIf createXQueryCompiler() {
        return new XQueryCompiler(this);
    }

    /* ------------------------------------------------------------------
     *  XA
     * ------------------------------------------------------------------ */

    /**
     * Prepares the transaction for a two-phase commit: its records are forced to disk. A
     * transaction that changed nothing answers XA_RDONLY and needs no second phase.
     */
    @Override
    public int prepare(Xid xid) {
        checkTransaction();
        if (transaction.getLastLsn() == 0L && collectChangedCopies().isEmpty())
            return XAResource.XA_RDONLY;
        writeTransactionRecord(Log.TYPE_PREPARE);
        server.getLog().flush();
        return XAResource.XA_OK;
    }

    /* ------------------------------------------------------------------
     *  Segment ids (SegmentId): the header page id of a segment
     * ------------------------------------------------------------------ */

    public String nameOf(long segmentId, boolean path) {
        Segment2 segment = segmentOf(segmentId);
        return path ? segment.getFirstDatafile().getPath() : segment.getId();
    }

    public long maxFileSize(long segmentId) {
        return segmentOf(segmentId).getFirstDatafile().getMaxFileSize();
    }

    public void setMaxFileSize(long segmentId, long maxFileSize) {
        assertActive();
        assertUpdateAllowed();
        segmentOf(segmentId).getFirstDatafile().setMaxFileSize(this, maxFileSize);
    }

    public long currentFileSize(long segmentId) {
        return segmentOf(segmentId).getFirstDatafile().getNumPages() * getPageSize();
    }
}
