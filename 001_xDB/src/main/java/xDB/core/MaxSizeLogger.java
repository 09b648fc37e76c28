package xDB.core;

/**
 * Log record of a datafile's maximum size: the page id is the file's header page, the size in
 * bytes a long at 24.
 */
public final class MaxSizeLogger extends AbstractPageRedo {

    public static long writeMaxSize(Session session, long headerId, long maxFileSize) {
        byte[] record = session.allocateRecord(32);
        setRecordType(record, 68);
        setPageId(record, headerId);
        Page.writeLong(record, 24, maxFileSize);
        return session.writeRecord(record, 32);
    }

    @Override
    public int getType() {
        return 68;
    }

    @Override
    public void redo(Session session, byte[] record, long lsn, long pageid) {
        SegmentFile datafile = session.getServer().getDataFile(pageid);
        datafile.setMaxFileSizeLogged(session, lsn, Page.readLong(record, 24));
    }
}
