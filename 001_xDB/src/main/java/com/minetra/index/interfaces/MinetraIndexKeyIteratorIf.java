package com.minetra.index.interfaces;

import com.minetra.util.interfaces.IterableIterator;

/**
 * An iterator over the keys of an index.
 */
public interface MinetraIndexKeyIteratorIf extends IterableIterator<Object>
{
}
