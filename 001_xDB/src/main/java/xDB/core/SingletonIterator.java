/*
 * Yields its one item exactly once, then reports that it has no more.
 */
package xDB.core;

import java.util.NoSuchElementException;

/**
 * Iterates over one item.
 */
public class SingletonIterator<T> extends BaseIterator<T> {
    private final T item;
    private boolean done;

    public SingletonIterator(T item) {
        this.item = item;
    }

    public boolean hasNext() {
        return !done;
    }

    /**
     * The item comes back even when it is null; any later call throws NoSuchElementException.
     */
    public T next() {
        if (done)
            throw new NoSuchElementException();
        done = true;
        return item;
    }
}
