package xDB.core;

import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;

import java.util.LinkedList;

/**
 * A session's handle on a segment: LocalSegment for a segment of a database, RamSegment for the
 * temporary pages kept in memory. Some operations go by two names, as the subclasses use them
 * (getRootNode and getDatabase, getSegment and getSegmentFile, createFile and addFile,
 * setDetachable and checkDetachableUse, setDetachPoint and checkDetachableParent): each calls the
 * other, and a subclass overrides one of them; checkDetachableUse and checkDetachableParent by
 * default hand the flags to the server's segment.
 */
public abstract class Segment extends SegmentBase implements MinetraSegmentIf {

    protected Segment() {
    }

    protected Segment(SessionImpl session) {
        super(session);
    }

    /** The database the segment belongs to. */
    public SegmentOwner getRootNode() {
        return getDatabase();
    }

    @Override
    public SegmentOwner getDatabase() {
        return getRootNode();
    }

    /** The server's segment behind the handle. */
    public Segment2 getSegment() {
        return getSegmentFile();
    }

    public Segment2 getSegmentFile() {
        return getSegment();
    }

    public boolean isLocked() {
        return false;
    }

    public boolean isInMemory() {
        return false;
    }

    /** Adds a datafile with the given maximum size (0: no limit) to the segment. */
    public IdBase createFile(String path, long maxSize) {
        return addFile(path, maxSize);
    }

    public IdBase addFile(String path, long maxSize) {
        return createFile(path, maxSize);
    }

    public abstract IdBase getDefaultFile();

    public abstract IterableIterator<? extends IdBase> getFiles();

    public abstract void detach(boolean isDetachPoint);

    public abstract void attach(boolean requireDetachPoint);

    public abstract void setUsage(MinetraSegmentIf.SegmentUsage usage);

    public abstract void setState(MinetraSegmentIf.SegmentState state);

    /** The index of a detachable segment among the detached parts, -1 for the others. */
    public long getDetachIndex() {
        return -1L;
    }

    /** Makes the segment a detach point, or not. */
    public void setDetachPoint(boolean detachPoint) {
        getSegment().setDetachPoint(detachPoint, false);
    }

    /** The id of the segment's root library: the first library found stored in it from the database's root down. */
    public long getRootLibraryId() {
        LinkedList<LibraryNode> libraries = new LinkedList<LibraryNode>();
        libraries.add(getDatabase().getRoot());
        while (!libraries.isEmpty()) {
            LibraryNode library = libraries.removeFirst();
            if (library.getSegment().getSegment() == getSegment())
                return library.getAddress();
            for (DomNodeBase c = library.getFirstChild(); c != null; c = c.getNextSibling())
                if (c instanceof LibraryNode)
                    libraries.add((LibraryNode) c);
        }
        throw new MinetraException(100, "No library is stored in segment " + getSegment().getId());
    }

    /** The first page of the root library's storage (its record is slot 0). */
    public long getSegmentRoot() {
        return PageNodeBase.pageIdOf(getRootLibraryId());
    }

    public long getMaxFileSize() {
        return getSegment().getFirstDatafile().getMaxFileSize();
    }

    /**
     * Checks that a new library may be put on the segment and records the use; the flags are those
     * of Segment2.assignToNewLibrary.
     */
    public void setDetachable(boolean detachable, boolean isParentDetachable, boolean isParentOnDetachableSeg,
            boolean inParent, boolean notInAncestor) {
        checkDetachableUse(detachable, isParentDetachable, isParentOnDetachableSeg, inParent, notInAncestor);
    }

    public void checkDetachableUse(boolean detachable, boolean isParentDetachable, boolean isParentOnDetachableSeg,
            boolean inParent, boolean notInAncestor) {
        getSegment().assignToNewLibrary(detachable, isParentDetachable, isParentOnDetachableSeg, inParent,
                notInAncestor);
    }

    /**
     * Checks that the segment may be given to an existing library and records the use; the flags
     * are those of Segment2.assignToExistingLibrary.
     */
    public void setDetachPoint(boolean detachable, boolean isOnDetachableSeg, boolean inSelf, boolean hasAncestor,
            boolean inAncestor) {
        checkDetachableParent(detachable, isOnDetachableSeg, inSelf, hasAncestor, inAncestor);
    }

    public void checkDetachableParent(boolean detachable, boolean isOnDetachableSeg, boolean inSelf,
            boolean hasAncestor, boolean inAncestor) {
        getSegment().assignToExistingLibrary(detachable, isOnDetachableSeg, inSelf, hasAncestor, inAncestor);
    }
}
