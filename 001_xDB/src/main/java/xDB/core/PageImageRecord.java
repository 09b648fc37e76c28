package xDB.core;

/**
 * The new contents of a page that a transaction changed, written when it commits. Recovery
 * writes the image back unless the page already holds a later change.
 */
public final class PageImageRecord extends LogRecord {

    static final int TYPE = 3;

    static long log(Session session, long pageId, byte[] image) {
        int size = HEADER_SIZE + image.length;
        byte[] record = session.allocateRecord(size);
        setRecordType(record, TYPE);
        setPageId(record, pageId);
        System.arraycopy(image, 0, record, HEADER_SIZE, image.length);
        return session.writeRecord(record, size);
    }

    @Override
    public int getType() {
        return TYPE;
    }

    @Override
    public void redo(Session session, byte[] record, long lsn, long pageid) {
        Server server = session.getServer();
        if (server.getDataFile(pageid) == null)
            return;
        PageImage page = server.getPageCache().fetchPage(server, pageid, true);
        try {
            if (lsn > page.getLsn()) {
                byte[] data = page.getData();
                System.arraycopy(record, HEADER_SIZE, data, 0, data.length);
                page.setLsn(lsn);
            }
        } finally {
            server.getLatchManager().unlockPage(pageid);
        }
    }
}
