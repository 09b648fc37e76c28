package xDB.core;

/**
 * Log record of a free space tree left without entries: the superblock no longer names a root.
 * The page id is the old root page, the tree a byte at 24 (1 for the size tree). No undo.
 */
public final class TreeResetLog extends LogRecord {

    public static long log(Session session, long root, boolean isSizeTree) {
        byte[] record = session.allocateRecord(25);
        setRecordType(record, 75);
        setPageId(record, root);
        Page.writeByte(record, 24, isSizeTree ? 1 : 0);
        return session.writeRecord(record, 25);
    }

    @Override
    public int getType() {
        return 75;
    }

    @Override
    public void applyRecord(Session session, ExtentSegment segment, byte[] record, long lsn, long pageid) {
        segment.redoCheckpointTree(lsn, Page.readUnsignedByte(record, 24) != 0);
    }
}
