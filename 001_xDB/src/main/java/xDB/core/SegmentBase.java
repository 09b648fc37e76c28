package xDB.core;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Base of the segment references a session hands out: a segment by name (NamedSegment) or a
 * segment handle (Segment). A reference belongs to a session and a database, and can be written
 * to a stream.
 */
public abstract class SegmentBase {

    private final SessionImpl session;

    protected SegmentBase(SessionImpl session) {
        this.session = session;
    }

    /**
     * For the handles that keep their session themselves.
     */
    protected SegmentBase() {
        this(null);
    }

    public SessionBase getSession() {
        return session;
    }

    public abstract SegmentOwner getDatabase();

    public abstract void write(DataOutput output) throws IOException;
}
