package xDB.core;

/**
 * Log record of a new tail page linked to the extent queue: the page id is the new tail, the old
 * tail (0 for an empty queue) is a 7-byte id at 24. Its previous LSN lies before the allocation of
 * the new page, so undo passes over the allocation too; the record itself has no undo.
 */
public final class QueueTailLog extends LogRecord {

    public static long log(Session session, long newTail, long oldTail, long prevLSN) {
        byte[] record = session.allocateRecord(31);
        setRecordType(record, 65);
        setPrevLSN(record, prevLSN);
        setPageId(record, newTail);
        Page.writeLong6(record, 24, oldTail);
        return session.writeRecord(record, 31);
    }

    @Override
    public int getType() {
        return 65;
    }

    @Override
    public void applyRecord(Session session, ExtentSegment segment, byte[] record, long lsn, long pageid) {
        segment.redoAppendQueuePage(lsn, pageid, Page.readLong6(record, 24));
    }
}
