/*
 * Cursor over the keys of one B-tree, chosen by its root page, that walks forward or backward and
 * stops at an optional end key. hasNext relies on the tree's advance to fill nextKey, and next
 * moves that key to lastKey, which the lock and entry accessors look up again. writeState and read
 * save and restore lastKey with the root page and direction, while writeTo and readFrom save and
 * restore nextKey for an existing cursor.
 */
package xDB.core;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.NoSuchElementException;

public final class RangeCursor {
    private final DatabaseSession session;
    private final long rootPage;
    private final byte[] endKey;
    private final int limit;
    public final boolean descending;
    public byte[] nextKey;
    public long entryCount;
    public long byteCount;
    public int level;
    public byte[] lastKey;

    /**
     * The limit feeds isInRange, with cmp = compare(endKey, key). Ascending inclusive gets 0 and
     * keeps cmp >= 0; ascending exclusive gets 1 and keeps cmp >= 1, so the end key itself is
     * dropped. Descending exclusive gets 0 and keeps cmp < 0; descending inclusive gets 1 and
     * keeps cmp < 1. endPrefix lowers a limit of 0 to -1 and has no effect when the limit is 1.
     */
    public RangeCursor(DatabaseSession session, long rootPage, byte[] endKey, boolean endPrefix, boolean endExclusive, boolean descending) {
        this.session = session;
        this.rootPage = rootPage;
        this.endKey = endKey;
        // comparison threshold against the end key, depending on direction, exclusiveness and prefix matching
        this.limit = endExclusive == descending ? (!endPrefix ? 0 : -1) : 1;
        this.descending = descending;
    }

    public void fetchNext() {
        this.session.getBTree(this.rootPage).advance(this);
    }

    public boolean isInRange() {
        if (this.endKey == null) {
            return true;
        }
        int cmp = PageLinks.compareKeys(this.endKey, this.nextKey);
        // Direction flips the test; a rejected key is cleared, so the caller sees no next key.
        if (cmp < this.limit == this.descending) {
            return true;
        }
        this.nextKey = null;
        return false;
    }

    public boolean hasNext() {
        if (this.nextKey != null) {
            return true;
        }
        this.fetchNext();
        return this.nextKey != null;
    }

    public byte[] next() {
        if (!this.hasNext()) {
            throw new NoSuchElementException();
        }
        // Moving the key to lastKey consumes it, so the next hasNext fetches again, and makes it
        // the target of lockCurrent.
        this.lastKey = this.nextKey;
        this.nextKey = null;
        return this.lastKey;
    }

    public PostingEntry currentLocked() {
        return this.lockCurrent(0);
    }

    public PostingEntry lockCurrent(int lockType) {
        // Requires a prior next(); before that there is no current key.
        if (this.lastKey == null) {
            throw new IllegalStateException();
        }
        return this.session.getBTree(this.rootPage).getEntry(this.lastKey, lockType);
    }

    public Postings currentNode() {
        return (Postings)this.currentLocked();
    }

    private void readState(DataInput input) throws IOException {
        int len = input.readInt();
        if (len == -1) {
            this.lastKey = null;
        } else {
            this.lastKey = new byte[len];
            input.readFully(this.lastKey);
        }
        this.entryCount = input.readLong();
        this.byteCount = input.readLong();
        this.level = input.readInt();
    }

    /**
     * Rebuilds the cursor without an end key, so the restored cursor is unbounded; fields are read
     * in the order writeState writes them.
     */
    public static RangeCursor read(DatabaseSession session, DataInput input) throws IOException {
        long rootpage = input.readLong();
        boolean descending = input.readBoolean();
        RangeCursor iterator = new RangeCursor(session, rootpage, null, false, false, descending);
        iterator.readState(input);
        return iterator;
    }

    public void writeState(DataOutput output) throws IOException {
        output.writeLong(this.rootPage);
        output.writeBoolean(this.descending);
        if (this.lastKey == null) {
            output.writeInt(-1);
        } else {
            output.writeInt(this.lastKey.length);
            output.write(this.lastKey);
        }
        output.writeLong(this.entryCount);
        output.writeLong(this.byteCount);
        output.writeInt(this.level);
    }

    public void readFrom(DataInput input) throws IOException {
        int len = input.readInt();
        if (len == -1) {
            this.nextKey = null;
        } else {
            this.nextKey = new byte[len];
            input.readFully(this.nextKey);
            // Checks the restored key against this cursor's end key and clears it if it falls
            // outside.
            this.isInRange();
        }
        this.entryCount = input.readLong();
        this.byteCount = input.readLong();
        this.level = input.readInt();
    }

    public void writeTo(DataOutput output) throws IOException {
        if (this.nextKey == null) {
            output.writeInt(-1);
        } else {
            output.writeInt(this.nextKey.length);
            output.write(this.nextKey);
        }
        output.writeLong(this.entryCount);
        output.writeLong(this.byteCount);
        output.writeInt(this.level);
    }
}
