/*
 * Exposes a Segment2 to a single Session. Reads go straight to the wrapped segment, while
 * operations that change it first assert that the session is active and that the server is
 * writable. The segment whose id is "default" is refused by delete, detach and attach. getState
 * asks SegmentManager about detached and detach-point status before falling back to the segment's
 * stored state.
 */
package xDB.core;

import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;

import java.io.DataOutput;
import java.util.Collection;
import java.util.Iterator;

/**
 * handles segments in use by the local database
 */
public final class LocalSegment extends Segment {
    private final Segment2 segment;
    private final Session session;

    public LocalSegment(Segment2 segment, Session session) {
        this.segment = segment;
        this.session = session;
    }

    @Override
    public SessionBase getSession() {
        return session;
    }

    /**
     * Returns the session's server; used by the modifying methods for their writability checks.
     */
    private Server getSessionState() {
        return session.getServer();
    }

    @Override
    public SegmentOwner getRootNode() {
        // The owner is looked up in the session by the segment's owner id on every call, not
        // cached.
        return session.getSegmentOwner(segment.getOwnerInfo().getOwnerId());
    }

    @Override
    public Segment2 getSegment() {
        return segment;
    }

    @Override
    public void write(DataOutput output) {
        // Any call to write throws; this wrapper cannot be written to a DataOutput.
        throw new MinetraException(2, "Cannot write local segment");
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public int hashCode() {
        // Only the segment is hashed; objects that are equal share the same segment, so equal
        // objects get equal hash codes.
        return segment.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof LocalSegment) {
            LocalSegment seg = (LocalSegment) o;
            return seg.segment == segment && seg.session == session;
        }
        return false;
    }

    public String getId() {
        return segment.getId();
    }

    @Override
    public IdBase createFile(String path, long maxSize) {
        // Checks run in this order before a datafile is added, and the new file comes back as a
        // handle bound to this session.
        session.assertActive();
        getSessionState().assertWritable();
        session.assertUpdateAllowed();
        SegmentFile datafile = segment.addNewDatafile(session, path, maxSize);
        return new SegmentFileHandle(datafile, session);
    }

    @Override
    public IdBase getDefaultFile() {
        return new SegmentFileHandle(segment.getFirstDatafile(), session);
    }

    @Override
    public IterableIterator<SegmentFileHandle> getFiles() {
         Collection<SegmentFile> datafiles = segment.getDatafiles();
         final Iterator<SegmentFile> iterator = datafiles.iterator();
        // Wraps lazily: the datafile iterator is taken when getFiles is called, and each next call
        // builds a new handle for the same session.
        return new BaseIterator<SegmentFileHandle>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public SegmentFileHandle next()  {
                return new SegmentFileHandle(iterator.next(), session);
            }
        };
    }

    public long getFreeSpace() {
        return segment.getFreeSpace();
    }

    public int getFileCount() {
        return segment.getDatafileCount();
    }

    public void delete() {
        session.assertActive();
        getSessionState().assertWritable();
        // The default segment is rejected with code 105 before detachOrRedo runs.
        if (segment.getId().equals("default")) {
            throw new MinetraException(105);
        }
        segment.detachOrRedo(false);
    }
    
    public boolean isTemporary() {
        return segment.isTemporary();
    }

    public MinetraSegmentIf.SegmentUsage getUsage() {
        return segment.getUsage();
    }

    @Override
    public void detach(boolean isDetachPoint) {
        session.assertActive();
        getSessionState().assertWritable();
        if (segment.getId().equals("default")) {
            throw new MinetraException(105, "Cannot detach the default segment");
        }
        // The detach-point flag is set on the segment first, then SegmentDetachManager is told the
        // new state.
        segment.setDetachPoint(isDetachPoint, false);
        SegmentDetachManager.isDetachState(isDetachPoint, segment.getId(), session);
    }

    @Override
    public void attach(boolean requireDetachPoint) {
        // SegmentManager.checkSegment decides validForAttach, which lets attachSegment skip both
        // of its state checks.
        attachSegment(requireDetachPoint, SegmentManager.checkSegment(requireDetachPoint, segment.getId(), session));
    }

    public void attachSegment(boolean requireDetachPoint, boolean validForAttach) {
        session.assertActive();
        getSessionState().assertWritable();
        if (segment.getId().equals("default")) {
            throw new MinetraException(105, "Cannot attach the default segment");
        }
        // With validForAttach false: requireDetachPoint true and state DETACHED fails here with
        // 9111; requireDetachPoint false and state DETACHED passes both checks; any state other
        // than DETACHED or DETACH_POINT fails with 9110.
        if (requireDetachPoint && segment.getState() != MinetraSegmentIf.SegmentState.DETACH_POINT && !validForAttach) {
            throw new MinetraException(9111, "Can only attach libraries from detach point segments");
        }
        if ((segment.getState() != MinetraSegmentIf.SegmentState.DETACHED) && (segment.getState() != MinetraSegmentIf.SegmentState.DETACH_POINT) && !validForAttach) {
            throw new MinetraException(9110, "Cannot attach already-attached segments");
        }
        segment.setReadWrite(false); // reattach
    }

    @Override
    public void setUsage(MinetraSegmentIf.SegmentUsage usage) {
        // Checks only that the server is writable, not that the session is active.
        getSessionState().assertWritable();
        segment.setUsage(usage, false);
    }

    @Override
    public void setState(MinetraSegmentIf.SegmentState state) {
        getSessionState().assertWritable();
        segment.setState(state, false);
    }

    @Override
    public long getDetachIndex() {
        // Only DETACHABLE segments have an index: header id plus one, so a header id of 4 gives 5.
        // Any other usage gives -1.
        if (getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE) {
            return segment.getHeaderId() + 1L;
        } else {
            return -1L;
        }
    }

    public MinetraSegmentIf.SegmentState getState() {
        // Detached takes precedence over detach point when SegmentManager reports both.
        if (SegmentManager.isDetached(segment.getId(), session)) {
            return MinetraSegmentIf.SegmentState.DETACHED;
        }
        if (SegmentManager.isDetachPoint(segment.getId(), session)) {
            return MinetraSegmentIf.SegmentState.DETACH_POINT;
        }
        return segment.getState();
    }

    @Override
    public void setDetachable(boolean detachable, boolean isParentDetachable, boolean isParentOnDetachableSeg, boolean inParent, boolean notInAncestor) {
        segment.assignToNewLibrary(detachable, isParentDetachable, isParentOnDetachableSeg, inParent, notInAncestor);
    }

    @Override
    public void setDetachPoint(boolean detachable, boolean isOnDetachableSeg, boolean inSelf, boolean hasAncestor,
                               boolean inAncestor) {
        segment.assignToExistingLibrary(detachable, isOnDetachableSeg, inSelf, hasAncestor, inAncestor);
    }
}
