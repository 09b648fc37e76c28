package xDB.core;

/**
 * Log record of an extent entered into a leaf of a free space tree: the page id is the leaf, then
 * the entry number (short at 24), the tree (byte at 26, 1 for the size tree), the extent (first page
 * 7 bytes at 27, page count int at 34), the undo (byte at 38, see {@link BTree#UNDO_NONE}) and the
 * extent to free on undo (7 bytes at 39, int at 46).
 */
public final class TreeInsertLog extends TreeSegmentLogRecord {

    public static long log(Session session, long leaf, int key, boolean isSizeTree, long firstPage, int numPages,
            int undo, Segment2.Extent undoExtent, long prevLSN) {
        byte[] record = session.allocateRecord(50);
        setRecordType(record, 70);
        setPrevLSN(record, prevLSN);
        setPageId(record, leaf);
        Page.writeShort(record, 24, key);
        Page.writeByte(record, 26, isSizeTree ? 1 : 0);
        Page.writeLong6(record, 27, firstPage);
        Page.writeInt(record, 34, numPages);
        Page.writeByte(record, 38, undo);
        if (undoExtent != null) {
            Page.writeLong6(record, 39, undoExtent.getFirstPage());
            Page.writeInt(record, 46, undoExtent.getPageCount());
        }
        return session.writeRecord(record, 50);
    }

    @Override
    public int getType() {
        return 70;
    }

    @Override
    public void applyRecord(Session session, ExtentSegment segment, byte[] record, long lsn, long pageid) {
        segment.redoInsertIntoTree(lsn, pageid, Page.readUnsignedShort(record, 24), Page.readUnsignedByte(record, 26) != 0,
                Page.readLong6(record, 27), Page.readInt(record, 34));
    }

    @Override
    public void applyTreeRecord(Session session, ExtentSegment segment, byte[] record, long pageid, long prevLSN) {
        int undo = Page.readUnsignedByte(record, 38);
        if (undo == BTree.UNDO_DELETE) {
            segment.deleteFromTree(session, Page.readUnsignedByte(record, 26) != 0, Page.readLong6(record, 27),
                    Page.readInt(record, 34), prevLSN);
        } else if (undo == BTree.UNDO_FREE) {
            segment.freePages(session, Page.readLong6(record, 39), Page.readInt(record, 46), prevLSN);
        }
    }
}
