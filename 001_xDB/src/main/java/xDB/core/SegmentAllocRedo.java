/*
 * Writes and replays a 38-byte log record of type 47 that holds a leaf page, a key, a tree flag
 * and a run of pages given by its first page and count. redoSegment reads the fields back at the
 * offsets logSegmentRecord used and passes them to the segment's redoUpdateInTree.
 */
package xDB.core;

public final class SegmentAllocRedo extends LogRecord {

    public static long logSegmentRecord(Session session, long leaf, int key, boolean isSizeTree, long firstPage, int numPages, long prevLSN) {
        byte[] record;
        // record layout:
        // bytes 17-23: leaf page id
        // short 24-25: key
        // byte  26: isSizeTree
        // bytes 27-33: first page
        // int   34-37: number of pages in allocation
        record = session.allocateRecord(38);
        setType(record, 47);
        setPrevLsn(record, prevLSN);
        setPageId(record, leaf);
        // The key is stored in two bytes and read back unsigned, so only 0 to 65535 survive the
        // round trip: 40000 returns as 40000, but -1 would return as 65535.
        Page.writeShort(record, 24, key);
        Page.writeByte(record, 26, (isSizeTree ? 1 : 0));
        Page.writeLong6(record, 27, firstPage);
        Page.writeInt(record, 34, numPages);
        return session.logRecord(record, 38);
    }

    @Override
    public int getType() {
        return 47;
    }

    @Override
    public void redoSegment(Session session, ExtentSegment segment, byte[] record, long lsn, long pageid) {
        int key = Page.readUnsignedShort(record, 24);
        boolean isSizeTree = (Page.readUnsignedByte(record, 26) != 0);
        long firstPage = Page.readLong6(record, 27);
        int numPages = Page.readInt(record, 34);
        segment.redoUpdateInTree(lsn, pageid, key, isSizeTree, firstPage, numPages);
    }

}
