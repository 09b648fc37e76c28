/*
 * Segment identified by the database that owns it and a name. The unique flag only changes the
 * serialized type byte, while equality and hashing use the database and the name.
 */
package xDB.core;

import java.io.DataOutput;
import java.io.IOException;

public final class NamedSegment
extends SegmentBase {
    private final SegmentOwner database;
    private final String name;
    private final boolean unique;

    public NamedSegment(SessionImpl session, SegmentOwner database, String name, boolean unique) {
        super(session);
        this.database = database;
        this.name = name;
        this.unique = unique;
    }

    @Override
    public SegmentOwner getDatabase() {
        return this.database;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        // Fixed record layout: one type byte (2 for unique, 1 otherwise), then the database id as
        // a long, then the name in modified UTF-8.
        byte type = this.unique ? (byte)2 : 1;
        output.writeByte(type);
        output.writeLong(this.database.getDatabaseId());
        output.writeUTF(this.name);
    }

    @Override
    public int hashCode() {
        return PageIdUtil.hashPageId(this.database.getPageId()) + this.name.hashCode();
    }

    public boolean matches(NamedSegment seg) {
        return this.database.equals(seg.database) && this.name.equals(seg.name);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof NamedSegment) {
            NamedSegment seg = (NamedSegment)o;
            return this.matches(seg);
        }
        // A SegmentImpl is compared through the NamedSegment it exposes.
        if (o instanceof SegmentImpl) {
            SegmentImpl seg = (SegmentImpl)o;
            NamedSegment seg2 = seg.getNamedSegment();
            return this.matches(seg2);
        }
        return false;
    }

    public String getId() {
        return this.name;
    }
}
