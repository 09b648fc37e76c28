package xDB.core;

/**
 * The page allocation changes that redo and undo of the page allocation records make through a
 * datafile ({@link SegmentFile#getPageAllocator()}), on the datafile's segment.
 */
public final class PageAllocator {

    private final Segment2 segment;

    PageAllocator(Segment2 segment) {
        this.segment = segment;
    }

    /**
     * Redoes the allocation of the segment's super page: its segment fields are written again.
     */
    public void allocatePage(Session session, long pageid, long lsn) {
        segment.redoSuperPage(session, pageid, lsn);
    }

    /**
     * Sets the allocation state of a page as an undo step; {@link LogWriter#FREE} gives it back to
     * the segment, logged with prevLSN.
     */
    public void updatePageState(Session session, long pageid, int state, long prevLSN) {
        if (state == LogWriter.FREE) {
            segment.freePages(session, pageid, 1, prevLSN);
        }
    }
}
