package xDB.core;

/**
 * Log record of a released range appended to the tail page of the extent queue: the page id is the
 * tail page, then the entry offset (short at 24), the first page (7 bytes at 26) and the page count
 * (int at 33). Undo clears the entry again, so a rolled back release frees nothing.
 */
public final class ExtentInsertLog extends TreeSegmentLogRecord {

    public static long log(Session session, long tailId, int tailInPage, long firstPage, int numPages) {
        byte[] record = session.allocateRecord(37);
        setRecordType(record, 64);
        setPageId(record, tailId);
        Page.writeShort(record, 24, tailInPage);
        Page.writeLong6(record, 26, firstPage);
        Page.writeInt(record, 33, numPages);
        return session.writeRecord(record, 37);
    }

    @Override
    public int getType() {
        return 64;
    }

    @Override
    public void applyRecord(Session session, ExtentSegment segment, byte[] record, long lsn, long pageid) {
        int tailInPage = Page.readUnsignedShort(record, 24);
        long firstPage = Page.readLong6(record, 26);
        int numPages = Page.readInt(record, 33);
        segment.redoAppendExtent(session, lsn, pageid, tailInPage, firstPage, numPages);
    }

    @Override
    public void applyTreeRecord(Session session, ExtentSegment segment, byte[] record, long pageid, long prevLSN) {
        segment.redoFreePages(session, pageid, Page.readUnsignedShort(record, 24), prevLSN);
    }
}
