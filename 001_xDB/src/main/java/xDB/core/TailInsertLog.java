/*
 * Writes a 26-byte log record of type 40 that holds a page id and a position within the page. On
 * replay, that position is passed to the segment's redoRemoveExtent.
 */
package xDB.core;

public final class TailInsertLog extends LogRecord {

    public static long createTailRecord(Session session, long tailId,
            int tailInPage, long prevLSN) {

        byte[] record = session.allocateRecord(26);
        setRecordType(record, 40);
        // The previous LSN comes from the caller rather than from the session.
        setPrevLSN(record, prevLSN);
        setPageId(record, tailId);
        // The position is stored as a short at offset 24, and applyRecord reads it back unsigned
        // from the same offset.
        Page.writeShort(record,
                24, tailInPage);
        return session.writeRecord(record, 26);
    }

    @Override
    public int getType() {
        return 40;
    }

    @Override
    public void applyRecord(Session session, ExtentSegment segment,
            byte[] record, long lsn, long pageid) {
        int tailInPage = Page.readUnsignedShort(record,
                24);
        segment.redoRemoveExtent(lsn, pageid, tailInPage);
    }

}
