/*
 * Replays a page-level log record: the page id sits in 6 bytes at offset 17, and apply uses it to
 * find the page's segment file before redoPage hands over to the four-argument redo.
 */
package xDB.core;

public abstract class AbstractPageRedo extends RedoOperation {

    public static long getPageId(byte[] record) {
        return Page.readLong6(record, 17);
    }

    public static void setPageId(byte[] record, long pageId) {
        Page.writeLong6(record, 17, pageId);
    }

    @Override
    public final boolean apply(Session session, byte[] record, long lsn) {
        long pageid = getPageId(record);
        SegmentFile datafile = session.getStorage().findDatafile(pageid);
        if (datafile != null) {
            long creationLSN = datafile.getHeaderLsn();
            // Only records whose LSN is at or after the file's header LSN are replayed, and a page
            // with no file is skipped; apply returns false in every case.
            if (lsn >= creationLSN) {
                redoPage(session, record, lsn, pageid);
            }
        }
        return false;
    }

    public void redoPage(Session session, byte[] record, long lsn, long pageid) {
        redo(session, record, lsn, pageid);
    }

}
