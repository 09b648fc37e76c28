package xDB.core;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;

/**
 * An iterator over nodes that knows how many it gives.
 */
public interface NodeSequenceIterator extends MinetraNodeIteratorIf {

    int size();
}
