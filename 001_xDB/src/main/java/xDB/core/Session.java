package xDB.core;

import com.minetra.error.MinetraException;

import java.util.List;

/**
 * The session as the storage engine sees it: its log records, its transactions and its locks.
 * <p>
 * The record methods come under several names that the record classes use. allocateRecord gives
 * a record with the previous LSN and the transaction id filled in; writeRecord appends it to the
 * log, makes it the last record of the transaction and returns its LSN.
 */
public abstract class Session extends Session2 {

    /** The lock manager's state of this session. */
    public final LockManager.SessionLockInfo lockInfo;

    private String sessionName;

    /** The thread that joined the session. */
    private volatile Thread thread;

    /** The transactions recovery found committed; see getCommittedTransactions. */
    long[] committedTransactions = new long[0];

    Session(Server server, long id) {
        super(server, id);
        lockInfo = server.getLockManager().newLockInfo();
    }

    public BufferPool getPageCache() {
        return server.getPageCache();
    }

    /** The server finds the data file of a page. */
    public Server getStorage() {
        return server;
    }

    public Server getDataFileManager() {
        return server;
    }

    /**
     * Returns the cached image of a page for a handle that reloads its data.
     */
    public PageImage loadCachedPage(long pageId) {
        return fetchPage(pageId, 0);
    }

    public SegmentOwner getSegmentOwner(long ownerId) {
        Database db = server.getDatabaseByOwnerId(ownerId);
        if (db == null)
            throw new MinetraException(121, Long.toHexString(ownerId));
        return ownerOf(db);
    }

    public void setSessionName(String name) {
        sessionName = name;
    }

    @Override
    public String toString() {
        return "Session " + getId() + (sessionName != null ? " (" + sessionName + ")" : "");
    }

    /* ------------------------------------------------------------------
     *  Threads
     * ------------------------------------------------------------------ */

    /**
     * Readies a session for work inside the engine, without a user: with a database id it works
     * in that database, with 0 on the federation. The current thread joins it.
     */
    public void initialize(long databaseId, int flags, Object user) {
        checkOpen();
        database = databaseId == 0L ? null : server.getDatabaseByOwnerId(databaseId);
        connected = true;
        join();
    }

    public void join() {
        thread = Thread.currentThread();
        CURRENT.set(this);
    }

    public void leave() {
        thread = null;
        if (CURRENT.get() == this)
            CURRENT.remove();
    }

    public StackTraceElement[] getStackTrace() {
        Thread t = thread;
        return t == null ? new StackTraceElement[0] : t.getStackTrace();
    }

    /** Wakes the session if it waits for a lock. */
    public void signal() {
        server.getLockManager().wakeUp(this);
    }

    /** Takes a request that another session queued for this one off the count. */
    public void processPending() {
        server.getLockManager().removePending(this);
    }

    /* ------------------------------------------------------------------
     *  Checks
     * ------------------------------------------------------------------ */

    public void assertActive() {
        checkOpen();
        checkTransaction();
    }

    public void assertUpdateAllowed() {
        checkUpdateAllowed();
    }

    /* ------------------------------------------------------------------
     *  Transactions
     * ------------------------------------------------------------------ */

    public Transaction getTransaction() {
        checkTransaction();
        return transaction;
    }

    public long getTransactionId() {
        Transaction t = transaction;
        return t == null ? 0L : t.getId();
    }

    public long getSnapshotVersion() {
        Transaction t = transaction;
        return t == null ? server.getTransactionManager().getCommitVersion() + 1 : t.getSnapshotVersion();
    }

    /**
     * The transactions that recovery found committed (empty outside recovery).
     */
    public long[] getCommittedTransactions() {
        return committedTransactions;
    }

    public void begin() {
        checkOpen();
        if (transaction != null)
            throw new MinetraException(107);
        checkPageAccess();
        transaction = server.getTransactionManager().begin(readOnlyMode);
    }

    public void commit() {
        commit(0);
    }

    /**
     * Commits: the changed pages are logged (a prepared branch logged them at prepare), then the
     * commit record; once the log is on disk the pages become the shared images and the locks go.
     */
    public void commit(int flags) {
        checkTransaction();
        Transaction t = transaction;
        TransactionManager manager = server.getTransactionManager();
        List<PageImage> changed;
        try {
            IndexBuilder.flush(this);
            SegmentLockHandler.commitAll(this);
            if (t.getXid() == null)
                WeakCache.flushAll(this);
            else
                WeakCache.clearAll(this);
            changed = collectChangedCopies();
            if (t.getXid() == null)
                for (PageImage copy : changed)
                    copy.setLsn(PageImageRecord.log(this, copy.getPageId(), copy.getBytes()));
            if (t.getLastLsn() != 0L) {
                writeTransactionRecord(Log.TYPE_COMMIT);
                server.getLog().flush();
            }
        } catch (RuntimeException e) {
            rollback();
            throw e;
        }
        try {
            if (!changed.isEmpty())
                getBufferPool().install(changed, manager.nextCommitVersion());
        } finally {
            endTransaction(t);
        }
    }

    public void rollback() {
        checkTransaction();
        Transaction t = transaction;
        indexUpdates.clear();
        SegmentLockHandler.abortAll(this);
        try {
            discardCopies();
            clearCaches();
            WeakCache.clearAll(this);
            undo(t.getLastLsn());
            if (t.getLastLsn() != 0L)
                writeTransactionRecord(Log.TYPE_ABORT);
        } finally {
            endTransaction(t);
        }
    }

    /**
     * Undoes the transaction's records from the given LSN back along the chain of previous LSNs.
     */
    void undo(long lsn) {
        Log log = server.getLog();
        long first = log.getFirstLsn();
        while (lsn >= first) {
            byte[] record = log.read(lsn);
            RedoOperation operation = RedoOperation.forType(RedoOperation.readType(record));
            if (operation != null)
                operation.undoRecord(this, record, lsn);
            lsn = RedoOperation.readPrevLsn(record);
        }
    }

    private void endTransaction(Transaction t) {
        if (t.getXid() != null)
            server.removePrepared(t.getXid());
        server.getLockManager().endTransaction(this, t.getId());
        releaseHandles();
        transaction = null;
        server.getTransactionManager().end(t);
        server.checkpointIfNeeded();
    }

    /** Makes recovery's session the one of a transaction that it undoes. */
    void adopt(Transaction t) {
        transaction = t;
    }

    /**
     * Writes a record of the transaction with no body: commit, abort or prepare.
     */
    long writeTransactionRecord(int type) {
        byte[] record = allocateRecord(RedoOperation.HEADER_SIZE);
        RedoOperation.setRecordType(record, type);
        return writeRecord(record, record.length);
    }

    /* ------------------------------------------------------------------
     *  Log records
     * ------------------------------------------------------------------ */

    public byte[] allocateRecord(int size) {
        byte[] record = new byte[size];
        RedoOperation.setPrevLSN(record, getLastLsn());
        RedoOperation.setTransactionId(record, getTransactionId());
        return record;
    }

    public byte[] allocateLogRecord(int size) {
        return allocateRecord(size);
    }

    public byte[] newRecord(int size) {
        return allocateRecord(size);
    }

    public long writeRecord(byte[] record, int length) {
        Transaction t = transaction;
        if (t == null)
            throw new MinetraException(108);
        RedoOperation.setTransactionId(record, t.getId());
        long lsn = server.getLog().append(record, length);
        t.setLastLsn(lsn);
        return lsn;
    }

    public long writeLogRecord(byte[] record, int length) {
        return writeRecord(record, length);
    }

    public long appendRecord(byte[] record, int length) {
        return writeRecord(record, length);
    }

    public long appendLog(byte[] record, int length) {
        return writeRecord(record, length);
    }

    public long logRecord(byte[] record, int length) {
        return writeRecord(record, length);
    }

    /** The LSN of the transaction's last record, 0 if it wrote none. */
    public long getLastLsn() {
        Transaction t = transaction;
        return t == null ? 0L : t.getLastLsn();
    }

    public long getLastLSN() {
        return getLastLsn();
    }

    public long getLsn() {
        return getLastLsn();
    }

    /** The LSN that stamps pages freed now: the end of the log. */
    public long getAllocLsn() {
        return server.getLog().getEndLsn();
    }

    public long getTempAllocLsn() {
        return server.getTransactionManager().nextTempLsn();
    }
}
