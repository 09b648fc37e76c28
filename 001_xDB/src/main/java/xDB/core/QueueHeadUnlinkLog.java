package xDB.core;

/**
 * Log record of an emptied page taken off the head of the extent queue: the page id is the
 * superblock, the unlinked page and the new head are 7-byte ids at 24 and 31. Undo links the page
 * back as the head.
 */
public final class QueueHeadUnlinkLog extends TreeSegmentLogRecord {

    public static long log(Session session, long superId, long headId, long nextHeadId) {
        byte[] record = session.allocateRecord(38);
        setRecordType(record, 63);
        setPageId(record, superId);
        Page.writeLong6(record, 24, headId);
        Page.writeLong6(record, 31, nextHeadId);
        return session.writeRecord(record, 38);
    }

    @Override
    public int getType() {
        return 63;
    }

    @Override
    public void applyRecord(Session session, ExtentSegment segment, byte[] record, long lsn, long pageid) {
        segment.redoPushQueueHead(lsn, Page.readLong6(record, 31));
    }

    @Override
    public void applyTreeRecord(Session session, ExtentSegment segment, byte[] record, long pageid, long prevLSN) {
        segment.pushQueueHead(session, Page.readLong6(record, 24), prevLSN);
    }
}
