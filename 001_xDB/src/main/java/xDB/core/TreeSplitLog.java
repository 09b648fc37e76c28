package xDB.core;

/**
 * Log record of a full free space tree page split in two: the page id is the parent, then the
 * split page (7 bytes at 24), the new page (7 bytes at 31), the new page's entry in the parent
 * (short at 38), its key (first page 7 bytes at 40, page count int at 47), the first entry moved
 * (short at 51), the tree (byte at 53), and the new page's content from its magic number on (length
 * short at 54, bytes from 56). Its previous LSN lies before the new page's allocation; it has no
 * undo.
 */
public final class TreeSplitLog extends LogRecord {

    public static long log(Session session, long parent, long child, long newPage, int parentKeynum, long splitFirst,
            int splitNum, int splitKey, boolean isSizeTree, byte[] content, long prevLSN) {
        int length = 56 + content.length;
        byte[] record = session.allocateRecord(length);
        setRecordType(record, 73);
        setPrevLSN(record, prevLSN);
        setPageId(record, parent);
        Page.writeLong6(record, 24, child);
        Page.writeLong6(record, 31, newPage);
        Page.writeShort(record, 38, parentKeynum);
        Page.writeLong6(record, 40, splitFirst);
        Page.writeInt(record, 47, splitNum);
        Page.writeShort(record, 51, splitKey);
        Page.writeByte(record, 53, isSizeTree ? 1 : 0);
        Page.writeShort(record, 54, content.length);
        System.arraycopy(content, 0, record, 56, content.length);
        return session.writeRecord(record, length);
    }

    @Override
    public int getType() {
        return 73;
    }

    @Override
    public void applyRecord(Session session, ExtentSegment segment, byte[] record, long lsn, long pageid) {
        segment.redoSplitPage(lsn, pageid, Page.readLong6(record, 24), Page.readLong6(record, 31),
                Page.readUnsignedShort(record, 38), Page.readLong6(record, 40), Page.readInt(record, 47),
                Page.readUnsignedShort(record, 51), Page.readUnsignedByte(record, 53) != 0, record, 56,
                Page.readUnsignedShort(record, 54));
    }
}
