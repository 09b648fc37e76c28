package xDB.core;

import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.error.MinetraException;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;

import java.util.Collection;
import java.util.List;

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

    private String userName;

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
        Database db = null;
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
        userName = user;
        database = db;
        connected = true;
        join();
    }

    /** The user the session connected as (null for the engine's own sessions). */
    public String getUserName() {
        return userName;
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

    /** The index plugin configurations registered with the federation. */
    public Collection<MinetraIndexPluginConfigurationIf> getIndexPluginConfigurations() {
        return server.indexPlugins;
    }

    /** Registers (add) or unregisters a plugin configuration; tells whether that changed anything. */
    public boolean modifyIndexPlugins(MinetraIndexPluginConfigurationIf configuration, boolean add) {
        return add ? server.indexPlugins.add(configuration) : server.indexPlugins.remove(configuration);
    }

    public MinetraXQueryCompilerIf createXQueryCompiler() {
        return new XQueryCompiler(this);
    }

    /* ------------------------------------------------------------------
     *  XA
     * ------------------------------------------------------------------ */

    /**
     * Prepares the transaction for a two-phase commit: the changed pages are logged, then a prepare
     * record with the Xid, and the log is forced to disk. The branch then waits, with its locks,
     * for commit or rollback, also over a restart (recovery restores it). A transaction that
     * changed nothing answers XA_RDONLY and needs no second phase.
     */
    @Override
    public int prepare(Xid xid) {
        checkTransaction();
        WeakCache.prepareAll(this);
        IndexBuilder.flush(this);
        List<PageImage> changed = collectChangedCopies();
        if (transaction.getLastLsn() == 0L && changed.isEmpty())
            return XAResource.XA_RDONLY;
        for (PageImage copy : changed)
            copy.setLsn(PageImageRecord.log(this, copy.getPageId(), copy.getBytes()));
        XidWrapper branch = new XidWrapper(xid);
        byte[] record = allocateRecord(RedoOperation.HEADER_SIZE + branch.length());
        RedoOperation.setRecordType(record, Log.TYPE_PREPARE);
        branch.write(record, RedoOperation.HEADER_SIZE);
        writeRecord(record, record.length);
        server.getLog().flush();
        transaction.setXid(branch);
        server.addPrepared(branch, this);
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
