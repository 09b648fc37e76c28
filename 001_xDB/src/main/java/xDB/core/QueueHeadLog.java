package xDB.core;

/**
 * Log record of the head of the extent queue moving past one entry: the page id is the queue page,
 * the old head offset is a short at 24. Undo puts the offset back, which returns the entry to the
 * queue.
 */
public final class QueueHeadLog extends TreeSegmentLogRecord {

    public static long log(Session session, long headId, int headInPage) {
        byte[] record = session.allocateRecord(26);
        // Type 61 must match getType. The previous LSN is the one the session prefilled.
        setRecordType(record, 61);
        setPageId(record, headId);
        Page.writeShort(record, 24, headInPage);
        return session.writeRecord(record, 26);
    }

    @Override
    public int getType() {
        return 61;
    }

    @Override
    public void applyRecord(Session session, ExtentSegment segment, byte[] record, long lsn, long pageid) {
        segment.redoQueueHeadOffset(lsn, pageid, Page.readUnsignedShort(record, 24));
    }

    @Override
    public void applyTreeRecord(Session session, ExtentSegment segment, byte[] record, long pageid, long prevLSN) {
        segment.setQueueHeadOffset(session, pageid, Page.readUnsignedShort(record, 24), prevLSN);
    }
}
