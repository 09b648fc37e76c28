package xDB.core;

import com.minetra.util.interfaces.IterableIterator;

/**
 * Base class of the iterators that can also be used in a for-each loop: iterator() returns the
 * iterator itself. Removing is not supported unless a subclass allows it.
 */
public abstract class BaseIterator<T> implements IterableIterator<T> {

    public java.util.Iterator<T> iterator() {
        return this;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
