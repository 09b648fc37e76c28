/*
 * Walks a library's children through their sibling links, keeping the child to hand out next.
 */
package xDB.core;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.util.NoSuchElementException;

/**
 * Iterates over the children of a library, in order.
 */
public class LibraryChildIterator extends BaseIterator<MinetraLibraryChildIf> {
    private MinetraLibraryChildIf next;

    public LibraryChildIterator(MinetraLibraryIf library) {
        next = (MinetraLibraryChildIf) library.getFirstChild();
    }

    public boolean hasNext() {
        return next != null;
    }

    public MinetraLibraryChildIf next() {
        if (next == null)
            throw new NoSuchElementException();
        MinetraLibraryChildIf child = next;
        // The following sibling is read before the current child is handed out.
        next = child.getNextSibling();
        return child;
    }
}
