package xDB.core;

/**
 * A session's handle on a datafile of a segment; its id is the id of the file's header page.
 */
public final class SegmentFileHandle extends IdBase {

    private final SegmentFile file;

    private final Session session;

    public SegmentFileHandle(SegmentFile file, Session session) {
        this.file = file;
        this.session = session;
    }

    @Override
    public long getId() {
        return file.getHeaderId();
    }
}
