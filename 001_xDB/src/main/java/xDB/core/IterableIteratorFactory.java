/*
 * Builds IterableIterator objects on BaseIterator: one that is empty from the start, and one that
 * passes hasNext and next through to a Java iterator it is given.
 */
package xDB.core;

import com.minetra.util.interfaces.IterableIterator;

import java.util.Iterator;

import java.util.NoSuchElementException;

/**
 * Ready-made iterators.
 */
public final class IterableIteratorFactory {

    private IterableIteratorFactory() {
    }

    /**
     * Returns an iterator without elements.
     */
    public static <T> IterableIterator<T> emptyIterator() {
        // hasNext is always false, so a caller that checks first never reaches next, which throws
        // NoSuchElementException as the Iterator contract requires.
        return new BaseIterator<T>() {
            public boolean hasNext() {
                return false;
            }

            public T next() {
                throw new NoSuchElementException();
            }
        };
    }

    /**
     * Same result as fromIterator; the wildcard lets an iterator of a subtype serve as one of T.
     */
    public static <T> IterableIterator<T> wrap(Iterator<? extends T> iterator) {
        return fromIterator(iterator);
    }

    /**
     * Returns the iterator as an iterable iterator.
     */
    public static <T> IterableIterator<T> fromIterator(final Iterator<? extends T> iterator) {
        return new BaseIterator<T>() {
            public boolean hasNext() {
                return iterator.hasNext();
            }

            public T next() {
                return iterator.next();
            }
        };
    }
}
