package xDB.core;

import com.minetra.index.interfaces.MinetraIndexIf;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The stored index list of a library child: a chain of index nodes, each holding one index.
 */
public interface IndexContainer extends IndexListImpl {

    SlotRecord<Cursor2> getFirstNode();

    /** The indexes in list order. */
    default Iterator<MinetraIndexIf> iterator() {
        return new Iterator<MinetraIndexIf>() {
            private SlotRecord<Cursor2> node = getFirstNode();

            public boolean hasNext() {
                return node != null;
            }

            public MinetraIndexIf next() {
                if (node == null)
                    throw new NoSuchElementException();
                Cursor2 index = node.getValue();
                node = node.getNext();
                return index;
            }
        };
    }

    default int size() {
        int n = 0;
        for (SlotRecord<Cursor2> node = getFirstNode(); node != null; node = node.getNext())
            n++;
        return n;
    }
}
