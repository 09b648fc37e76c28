package xDB.core;

/**
 * Log record of an extent taken out of a leaf of a free space tree: the page id is the leaf, then
 * the entry number (short at 24), the tree (byte at 26, 1 for the size tree) and the extent (first
 * page 7 bytes at 27, page count int at 34). Undo enters the extent again.
 */
public final class TreeRemoveLog extends TreeSegmentLogRecord {

    public static long log(Session session, long leaf, int key, boolean isSizeTree, long firstPage, int numPages,
            long prevLSN) {
        byte[] record = session.allocateRecord(38);
        setRecordType(record, 72);
        setPrevLSN(record, prevLSN);
        setPageId(record, leaf);
        Page.writeShort(record, 24, key);
        Page.writeByte(record, 26, isSizeTree ? 1 : 0);
        Page.writeLong6(record, 27, firstPage);
        Page.writeInt(record, 34, numPages);
        return session.writeRecord(record, 38);
    }

    @Override
    public int getType() {
        return 72;
    }

    @Override
    public void applyRecord(Session session, ExtentSegment segment, byte[] record, long lsn, long pageid) {
        segment.redoRemoveFromTree(lsn, pageid, Page.readUnsignedShort(record, 24), Page.readUnsignedByte(record, 26) != 0);
    }

    @Override
    public void applyTreeRecord(Session session, ExtentSegment segment, byte[] record, long pageid, long prevLSN) {
        segment.insertIntoTree(session, Page.readUnsignedByte(record, 26) != 0, Page.readLong6(record, 27),
                Page.readInt(record, 34), prevLSN);
    }
}
