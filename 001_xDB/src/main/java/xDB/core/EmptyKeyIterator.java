package xDB.core;

import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;

import java.util.NoSuchElementException;

/**
 * The keys of an index that has none (a queued index definition).
 */
public final class EmptyKeyIterator extends BaseIterator<Object> implements MinetraIndexKeyIteratorIf {

    public boolean hasNext() {
        return false;
    }

    public Object next() {
        throw new NoSuchElementException();
    }
}
