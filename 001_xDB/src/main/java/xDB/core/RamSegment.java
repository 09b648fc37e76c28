/*
 * Represents a temporary segment held in memory for one owner and session, with no files behind
 * it. Queries give fixed answers: no files, zero free space, max file size -1, state READ_WRITE
 * and usage NON_DETACHABLE. Calls that need a file or a state change throw MinetraException
 * instead. These include write, addFile, delete, attach, detach, setUsage and setState.
 */
package xDB.core;

import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;

import java.io.DataOutput;

public class RamSegment extends Segment {

	private final SegmentOwner database;
	private final Session2 session;

	public RamSegment(SegmentOwner database, Session2 session) {
		this.database = database;
		this.session = session;
	}

	@Override
	public Session2 getSession() {
		return session;
	}

	@Override
	public SegmentOwner getDatabase() {
		return database;
	}

	@Override
	public Segment2 getSegmentFile() {
		// This always throws, so callers must check isInMemory before asking for a segment file.
		throw new MinetraException(2, "No segment for ram segment");
	}

	@Override
	public void write(DataOutput output) {
		throw new MinetraException(2, "Cannot write ram segment");
	}

	@Override
	public boolean isInMemory() {
		return true;
	}

	@Override
	public int hashCode() {
		// Hashes on the database alone; equal segments have equal databases, so they hash alike
		// even though sessions are compared by identity.
		return database.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof RamSegment) {
			RamSegment seg = (RamSegment) o;
			return seg.database.equals(database) && seg.session == session;
		}
		return false;
	}

	public String getId() {
		// Every ram segment reports the same id.
		return "RAM_SEGMENT_NAME";
	}

	@Override
	public IdBase addFile(String path, long maxSize) {
		throw new MinetraException(100,
				"Cannot add file to ram segment");
	}

	@Override
	public IdBase getDefaultFile() {
		throw new MinetraException(100,
				"Cannot get default file of ram segment");
	}

	@Override
	public IterableIterator<IdBase> getFiles() {
		return IterableIteratorFactory.emptyIterator();
	}

	public long getFreeSpace() {
		return 0;
	}

	public void delete() {
		throw new MinetraException(100,
				"Cannot delete ram segment");
	}

	public boolean isTemporary() {
		return true;
	}

	public MinetraSegmentIf.SegmentUsage getUsage() {
		return MinetraSegmentIf.SegmentUsage.NON_DETACHABLE;
	}

	@Override
	public void detach(boolean isDetachPoint) {
		throw new MinetraException(100,
				"Cannot detach ram segment");
	}

	@Override
	public void attach(boolean requireDetachPoint) {
		throw new MinetraException(100,
				"Cannot attach ram segment");
	}

	@Override
	public void setUsage(MinetraSegmentIf.SegmentUsage usage) {
		throw new MinetraException(100,
				"Cannot set the usage for ram segment");
	}

	@Override
	public void setState(MinetraSegmentIf.SegmentState state) {
		throw new MinetraException(100,
				"Cannot set the state for ram segment");
	}

	@Override
	public long getMaxFileSize() {
		return -1;
	}

	public MinetraSegmentIf.SegmentState getState() {
		return MinetraSegmentIf.SegmentState.READ_WRITE;
	}

	@Override
	public void checkDetachableUse(boolean detachable,
			boolean isParentDetachable, boolean isParentOnDetachableSeg,
			boolean inParent, boolean notInAncestor) {
		// Any detachable flag rejects this segment with code 7009, and the flags about ancestors
		// and placement are not consulted.
		if (detachable || isParentDetachable || isParentOnDetachableSeg) {
			throw new MinetraException(7009,
					"Cannot use temporary segment for detachable libraries");
		}
	}

	@Override
	public void checkDetachableParent(boolean detachable,
			boolean isOnDetachableSeg, boolean inSelf, boolean hasAncestor,
			boolean inAncestor) {
		// The same rule applies for a parent: only the two detachable flags are checked.
		if (detachable || isOnDetachableSeg) {
			throw new MinetraException(7009,
					"Cannot use temporary segment for detachable libraries");
		}
	}

}
