package xDB.core;

/**
 * Log record of an emptied free space tree page taken out of its parent: the page id is the
 * parent, the entry number a short at 24, the tree a byte at 26 (1 for the size tree). No undo.
 */
public final class TreeUnlinkLog extends LogRecord {

    public static long log(Session session, long parent, int parentKeynum, boolean isSizeTree) {
        byte[] record = session.allocateRecord(27);
        setRecordType(record, 74);
        setPageId(record, parent);
        Page.writeShort(record, 24, parentKeynum);
        Page.writeByte(record, 26, isSizeTree ? 1 : 0);
        return session.writeRecord(record, 27);
    }

    @Override
    public int getType() {
        return 74;
    }

    @Override
    public void applyRecord(Session session, ExtentSegment segment, byte[] record, long lsn, long pageid) {
        segment.redoUnlinkChild(lsn, pageid, Page.readUnsignedShort(record, 24), Page.readUnsignedByte(record, 26) != 0);
    }
}
