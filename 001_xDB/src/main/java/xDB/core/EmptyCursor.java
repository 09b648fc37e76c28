package xDB.core;

import java.util.NoSuchElementException;

/**
 * The cursor of an empty index or range.
 */
public final class EmptyCursor implements Cursor {

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public Object next() {
        throw new NoSuchElementException();
    }

    @Override
    public Postings resolve() {
        throw new IllegalStateException();
    }
}
