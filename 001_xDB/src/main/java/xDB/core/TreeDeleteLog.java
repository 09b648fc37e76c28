package xDB.core;

/**
 * Log record of an entry deleted from a leaf of a free space tree to undo its insert: the page id
 * is the leaf, the entry number a short at 24, the tree a byte at 26 (1 for the size tree). It
 * carries the previous LSN of the insert and has no undo.
 */
public final class TreeDeleteLog extends LogRecord {

    public static long log(Session session, long leaf, int key, boolean isSizeTree, long prevLSN) {
        byte[] record = session.allocateRecord(27);
        setRecordType(record, 71);
        setPrevLSN(record, prevLSN);
        setPageId(record, leaf);
        Page.writeShort(record, 24, key);
        Page.writeByte(record, 26, isSizeTree ? 1 : 0);
        return session.writeRecord(record, 27);
    }

    @Override
    public int getType() {
        return 71;
    }

    @Override
    public void applyRecord(Session session, ExtentSegment segment, byte[] record, long lsn, long pageid) {
        segment.redoDeleteFromTree(lsn, pageid, Page.readUnsignedShort(record, 24), Page.readUnsignedByte(record, 26) != 0);
    }
}
