package xDB.core;

/**
 * Log record of a datafile growing by an extent: the page id is the file's header page, the first
 * new page is a 7-byte id at 24 and the page count an int at 31. Redo sets the file's page count;
 * undo hands the new pages to the segment's free pages, so a rolled back allocation leaves no pages
 * that belong to nothing.
 */
public final class ExtentLogger extends AbstractPageRedo {

    public static long writeAllocate(Session session, long headerId, long firstPage, int numPages) {
        byte[] record = session.allocateRecord(35);
        setRecordType(record, 66);
        setPageId(record, headerId);
        Page.writeLong6(record, 24, firstPage);
        Page.writeInt(record, 31, numPages);
        return session.writeRecord(record, 35);
    }

    @Override
    public int getType() {
        return 66;
    }

    @Override
    public void redo(Session session, byte[] record, long lsn, long pageid) {
        SegmentFile.updateHeaderPages(session, lsn, pageid, Page.readLong6(record, 24), Page.readInt(record, 31));
    }

    @Override
    public void undo(Session session, byte[] record, long prevLSN) {
        SegmentFile datafile = session.getServer().getDataFile(getPageId(record));
        if (datafile != null) {
            datafile.getSegment().freePages(session, Page.readLong6(record, 24), Page.readInt(record, 31), prevLSN);
        }
    }
}
