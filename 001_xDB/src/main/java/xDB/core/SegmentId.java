package xDB.core;

import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * Identifies a segment by its session and segment id.
 */
public final class SegmentId extends IdBase
{
	final private SessionImpl	session;
	final private long			segmentId;

	public SegmentId(SessionImpl session, long segmentId)
	{
		this.session = session;
		this.segmentId = segmentId;
	}

	public MinetraSessionIf getSession()
	{
		return session;
	}

	@Override
	public long getId()
	{
		return segmentId;
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals, because ids with the same session and segment id always hash
		// alike.
		return session.hashCode() + PageIdUtil.hash(segmentId);
	}

	@Override
	public boolean equals(Object o)
	{
		if (o instanceof SegmentId)
		{
			SegmentId other = (SegmentId) o;
			// Sessions are compared by reference, so the same segment id under another session
			// object is a different id.
			return (other.segmentId == this.segmentId && other.session == this.session);
		}
		return false;
	}

	public String getFileName()
	{
		return session.nameOf(segmentId, false);
	}

	public String getPathName()
	{
		return session.nameOf(segmentId, true);
	}

	/**
	 * Returns the segment for this id.
	 * 
	 * @return Segment.
	 */
	public MinetraSegmentIf getSegment()
	{
		// A new SegmentImpl is built on every call.
		return new SegmentImpl(session,segmentId);
	}	

	/**
	 * Returns the max file size for the segment.
	 * 
	 * @return max file size.
	 */
	public long getMaxFileSize()
	{
		// Sizes are not cached here; every call goes to the session.
		return session.maxFileSize(segmentId);
	}	
	
	/**
	 * Sets the maximum file size for the segment.
	 * 
	 * @param maxFileSize the maximum file size.
	 */
	public void setMaxFileSize(long maxFileSize)
	{
		session.setMaxFileSize(segmentId, maxFileSize);
	}	

	/**
	 * Returns the current file size for the segment.
	 * 
	 * @return current file size.
	 */
	public long getCurrentFileSize()
	{
		return session.currentFileSize(segmentId);
	}	
}
