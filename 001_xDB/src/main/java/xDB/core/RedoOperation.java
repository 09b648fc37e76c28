package xDB.core;

import java.util.HashMap;
import java.util.Map;

/**
 * The root of the log record classes. A record is a byte array with a 24-byte header: the type
 * (byte 0), the LSN of the previous record of the same transaction (bytes 1-8), the transaction id
 * (bytes 9-16) and, for records that change a page, the page id (bytes 17-23). The body starts at
 * 24. One instance of each record class is registered under its type; recovery and rollback hand
 * the stored records back to it.
 * <p>
 * Redo (recovery, in log order) calls {@link #apply}; its default calls the redo hooks: redo with
 * the LSN and page id, the hooks that take the ExtentSegment of the page, and readRecord. Undo
 * (rollback and recovery, backwards along each transaction's chain of previous LSNs) calls the undo
 * hooks with the record's previous LSN; a record written by an undo hook carries that LSN as its
 * own previous LSN, so the chain skips what is already undone. All hooks do nothing unless a record
 * class overrides them. LogRecord, LogRecord2, LogRecordHandler and PluginRecordBase are this class
 * under the names the record classes use.
 */
public abstract class RedoOperation {

    public static final int HEADER_SIZE = 24;

    private static final Map<Integer, RedoOperation> REGISTRY = new HashMap<Integer, RedoOperation>();

    static {
        RedoOperation[] operations = {
            new PageImageRecord(),
            new SuperPageAllocLog(), new AllocPageLogRecord(), new PageAllocLogRecord(), new PageAllocationLog(),
            new SetNextPageRecord(), new TailInsertLog(), new HeadUpdateLogRecord(), new SegmentAllocRedo(),
            new PageSplitLogRecord(),
            new AllocationPushLog(), new QueueHeadLog(), new QueueOffsetLog(), new QueueHeadUnlinkLog(),
            new ExtentInsertLog(), new QueueTailLog(), new ExtentLogger(), new HeaderLogger(), new MaxSizeLogger(),
            new SegmentLogRecords(),
            new TreeInsertLog(), new TreeDeleteLog(), new TreeRemoveLog(), new TreeSplitLog(), new TreeUnlinkLog(),
            new TreeResetLog(),
            new PageLinkLogRecord(), new RootPageLogRecord(), new EntryInsertLogRecord(), new RotateLogRecord(),
        };
        for (RedoOperation operation : operations)
            register(operation);
    }

    private static void register(RedoOperation operation) {
        if (REGISTRY.put(operation.getType(), operation) != null)
            throw new IllegalStateException("Two log record classes have type " + operation.getType());
    }

    /**
     * Returns the handler of a record type, or null for the transaction records that have no redo
     * and no undo (commit, abort, checkpoint, prepare).
     */
    public static RedoOperation forType(int type) {
        return REGISTRY.get(type);
    }

    public abstract int getType();

    /* ------------------------------------------------------------------
     *  Dispatch
     * ------------------------------------------------------------------ */

    /**
     * Redoes a record during recovery.
     */
    public final void redoRecord(Session session, byte[] record, long lsn) {
        apply(session, record, lsn);
    }

    /**
     * Undoes a record of the session's transaction.
     */
    public final void undoRecord(Session session, byte[] record, long lsn) {
        long prevLSN = readPrevLsn(record);
        undo(session, record, prevLSN);
        redo(session, record, prevLSN);
        applyLogRecord(session, record, prevLSN);
        redoRootPage(session, record, prevLSN);
    }

    public boolean apply(Session session, byte[] record, long lsn) {
        long pageid = readPageId(record);
        redo(session, record, lsn, pageid);
        SegmentFile datafile = pageid == 0L ? null : session.getServer().getDataFile(pageid);
        if (datafile != null && datafile.getSegment() instanceof ExtentSegment) {
            ExtentSegment segment = (ExtentSegment) datafile.getSegment();
            applyRecord(session, segment, record, lsn, pageid);
            redoSegment(session, segment, record, lsn, pageid);
            redoSetNext(session, segment, record, lsn, pageid);
            undo(session, segment, record, lsn, pageid);
        }
        return readRecord(session, record, lsn);
    }

    /* ------------------------------------------------------------------
     *  Hooks
     * ------------------------------------------------------------------ */

    public void redo(Session session, byte[] record, long lsn, long pageid) {
    }

    public void redo(Session session, byte[] record, long prevLSN) {
    }

    public void undo(Session session, byte[] record, long prevLSN) {
    }

    public void undo(Session session, ExtentSegment segment, byte[] record, long lsn, long pageid) {
    }

    public void redoRootPage(Session session, byte[] record, long prevLSN) {
    }

    public void applyRecord(Session session, ExtentSegment segment, byte[] record, long lsn, long pageid) {
    }

    public void redoSegment(Session session, ExtentSegment segment, byte[] record, long lsn, long pageid) {
    }

    public void redoSetNext(Session session, ExtentSegment segment, byte[] record, long lsn, long pageid) {
    }

    public void applyLogRecord(Session session, byte[] record, long prevLSN) {
    }

    public boolean readRecord(Session session, byte[] record, long lsn) {
        return false;
    }

    /* ------------------------------------------------------------------
     *  Header fields
     * ------------------------------------------------------------------ */

    public static int readType(byte[] record) {
        return Page.readUnsignedByte(record, 0);
    }

    public static void setRecordType(byte[] record, int type) {
        Page.writeByte(record, 0, type);
    }

    public static void writeRecordType(byte[] record, int type) {
        setRecordType(record, type);
    }

    public static void writeType(byte[] record, int type) {
        setRecordType(record, type);
    }

    public static void setType(byte[] record, int type) {
        setRecordType(record, type);
    }

    public static void writeHeader(byte[] record, int type) {
        setRecordType(record, type);
    }

    public static long readPrevLsn(byte[] record) {
        return Page.readLong(record, 1);
    }

    public static void setPrevLSN(byte[] record, long lsn) {
        Page.writeLong(record, 1, lsn);
    }

    public static void writePrevLSN(byte[] record, long lsn) {
        setPrevLSN(record, lsn);
    }

    public static void setPrevLsn(byte[] record, long lsn) {
        setPrevLSN(record, lsn);
    }

    public static void writePrevLsn(byte[] record, long lsn) {
        setPrevLSN(record, lsn);
    }

    public static void writeLsn(byte[] record, long lsn) {
        setPrevLSN(record, lsn);
    }

    public static void writeHeader(byte[] record, long lsn) {
        setPrevLSN(record, lsn);
    }

    public static long readTransactionId(byte[] record) {
        return Page.readLong(record, 9);
    }

    public static void setTransactionId(byte[] record, long transactionId) {
        Page.writeLong(record, 9, transactionId);
    }

    public static long readPageId(byte[] record) {
        return Page.readLong6(record, 17);
    }

    public static void setPageId(byte[] record, long pageId) {
        Page.writeLong6(record, 17, pageId);
    }

    public static void writePageId(byte[] record, long pageId) {
        setPageId(record, pageId);
    }

    /** The page a link record changes is its ancestor, kept in the page id field. */
    public static void writeAncestor(byte[] record, long ancestor) {
        setPageId(record, ancestor);
    }

    public static void writeRootPage(byte[] record, long rootPage) {
        Page.writeLong6(record, 24, rootPage);
    }

    public static long readRootPage(byte[] record) {
        return Page.readLong6(record, 24);
    }
}
