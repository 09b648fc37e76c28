package xDB.core;

/**
 * Log record of a new datafile's header page being set up; the page id is the header page. Redo
 * empties the file and writes the header again, but only when the header on disk is older than the
 * record, so a file that already holds pages is never cut back.
 */
public final class HeaderLogger extends LogRecord {

    public static long writeInitHeader(Session session, long headerId) {
        byte[] record = session.allocateRecord(24);
        setRecordType(record, 67);
        setPageId(record, headerId);
        return session.writeRecord(record, 24);
    }

    @Override
    public int getType() {
        return 67;
    }

    @Override
    public void redo(Session session, byte[] record, long lsn, long pageid) {
        SegmentFile datafile = session.getServer().getDataFile(pageid);
        if (datafile != null && lsn > datafile.getHeaderLsn()) {
            datafile.truncate(session, lsn);
        }
    }
}
