/*
 * Keeps only its session and a page id, and works everything else out again through the server on
 * each call. The page id leads to a datafile, the datafile to its segment, and the segment's owner
 * id to the database. Hashing, equality and writing all go through a NamedSegment built from that
 * database and the segment id. So the handle takes its identity from the segment it reaches, not
 * from the page id.
 */
package xDB.core;

import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.util.interfaces.IterableIterator;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

/**
 * A session's handle on the segment of a page, known by the page id (a segment is usually named
 * by its header page id). Every call goes to the server's segment that holds the page now. It
 * compares equal with the NamedSegment of the same database and segment name.
 */
public final class SegmentImpl extends Segment {

    private final long pageId;

    public SegmentImpl(SessionImpl session, long pageId) {
        super(session);
        this.pageId = pageId;
    }

    private SessionImpl session() {
        return (SessionImpl) getSession();
    }

    @Override
    public Segment2 getSegment() {
        return session().getServer().getDataFile(pageId).getSegment();
    }

    @Override
    public SegmentOwner getDatabase() {
        // The segment's owner info gives the database id, and the session maps that id to its
        // SegmentOwner.
        return session().getSegmentOwner(getSegment().getOwnerInfo().getOwnerId());
    }

    public NamedSegment getNamedSegment() {
        return new NamedSegment(session(), getDatabase(), getId(), false);
    }

    @Override
    public void write(DataOutput output) throws IOException {
        // The reference is written in NamedSegment form; the page id itself is not written here.
        getNamedSegment().write(output);
    }

    public String getId() {
        return getSegment().getId();
    }

    public MinetraSegmentIf.SegmentState getState() {
        return getSegment().getState();
    }

    public MinetraSegmentIf.SegmentUsage getUsage() {
        return getSegment().getUsage();
    }

    @Override
    public IdBase createFile(String path, long maxSize) {
        // Each call makes a new handle around the new datafile; no handle is kept.
        return new SegmentFileHandle(getSegment().addNewDatafile(session(), path, maxSize), session());
    }

    @Override
    public IdBase getDefaultFile() {
        return new SegmentFileHandle(getSegment().getFirstDatafile(), session());
    }

    @Override
    public IterableIterator<SegmentFileHandle> getFiles() {
        final Iterator<SegmentFile> files = getSegment().getDatafiles().iterator();
        // Wraps files lazily. Each next() makes a new handle for the next datafile, and the list
        // iterator decides when iteration stops.
        return new BaseIterator<SegmentFileHandle>() {
            public boolean hasNext() {
                return files.hasNext();
            }

            public SegmentFileHandle next() {
                return new SegmentFileHandle(files.next(), session());
            }
        };
    }

    @Override
    public void detach(boolean isDetachPoint) {
        // Only the detach-point flag is set, with the same false second argument that
        // Segment.setDetachPoint passes.
        getSegment().setDetachPoint(isDetachPoint, false);
    }

    @Override
    public void attach(boolean requireDetachPoint) {
        getSegment().setReadWrite(false);
    }

    @Override
    public void setUsage(MinetraSegmentIf.SegmentUsage usage) {
        getSegment().setUsage(usage, false);
    }

    @Override
    public void setState(MinetraSegmentIf.SegmentState state) {
        getSegment().setState(state, false);
    }

    @Override
    public int hashCode() {
        // Hashing comes from the same NamedSegment as equals, so a SegmentImpl and a NamedSegment
        // that compare equal also hash alike.
        return getNamedSegment().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Another SegmentImpl is first turned into its NamedSegment; any other object goes to
        // NamedSegment.equals as it is.
        return getNamedSegment().equals(o instanceof SegmentImpl ? ((SegmentImpl) o).getNamedSegment() : o);
    }
}
