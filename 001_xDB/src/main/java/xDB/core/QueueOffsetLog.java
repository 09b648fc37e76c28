package xDB.core;

/**
 * Log record that sets the head offset of an extent queue page back to a logged value (the undo of
 * {@link QueueHeadLog}): the page id is the queue page, the offset is a short at 24. It carries the
 * previous LSN of the record it undoes and has no undo itself.
 */
public final class QueueOffsetLog extends LogRecord {

    public static long log(Session session, long headId, int headInPage, long prevLSN) {
        byte[] record = session.allocateRecord(26);
        setRecordType(record, 62);
        setPrevLSN(record, prevLSN);
        setPageId(record, headId);
        Page.writeShort(record, 24, headInPage);
        return session.writeRecord(record, 26);
    }

    @Override
    public int getType() {
        return 62;
    }

    @Override
    public void applyRecord(Session session, ExtentSegment segment, byte[] record, long lsn, long pageid) {
        segment.undoQueueHeadOffset(lsn, pageid, Page.readUnsignedShort(record, 24));
    }
}
