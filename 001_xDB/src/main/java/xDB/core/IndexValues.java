package xDB.core;

import java.util.NoSuchElementException;

/**
 * The postings of a key as a lookup of its one entry gives them: the node of the entry (none
 * when the entry is null), without positions.
 */
public final class IndexValues implements Postings {

    /** The value, 0 for none. */
    private final long value;

    private boolean taken;

    public IndexValues(DomNodeBase entry, int valueType) {
        this(entry == null ? 0L : entry.getNodeId());
    }

    IndexValues(long value) {
        this.value = value;
    }

    @Override
    public boolean hasNextValue2() {
        return value != 0L && !taken;
    }

    @Override
    public long nextValue2() {
        if (!hasNextValue2())
            throw new NoSuchElementException();
        taken = true;
        return value;
    }

    @Override
    public Postings copyIterator() {
        IndexValues copy = new IndexValues(value);
        copy.taken = taken;
        return copy;
    }

    @Override
    public int getSize() {
        return value == 0L ? 0 : 1;
    }

    @Override
    public int getTextLength() {
        return 0;
    }

    @Override
    public boolean hasNextPosition() {
        return false;
    }

    @Override
    public int nextPosition() {
        throw new NoSuchElementException();
    }
}
