/*
 * Writes and replays a 24-byte log record of type 28 holding the previous LSN and a root page id.
 * createRootPageRecord returns what session.writeRecord returns. redoRootPage undoes the page's
 * allocation at the previous LSN, while redo replays an allocation.
 */
package xDB.core;

public final class RootPageLogRecord extends AbstractPageRedo {

    public static long createRootPageRecord(Session session, long rootpage, long prevLSN) {
        byte[] record = session.allocateRecord(24);
        setRecordType(record, 28);
        setPrevLSN(record, prevLSN);
        setPageId(record, rootpage);
        return session.writeRecord(record, 24);
    }

    @Override
    public int getType() {
        return 28;
    }

    @Override
    public void redoRootPage(Session session, byte[] record, long prevLSN) {
        long rootpage = getPageId(record);
        new EntryPage(session, rootpage).undoAllocation(prevLSN);
    }

    @Override
    public void redo(Session session, byte[] record, long lsn, long pageid) {
        EntryPage.redoAllocation(session, lsn, pageid);
    }

}
