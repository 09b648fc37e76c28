package com.minetra.core.interfaces;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.util.interfaces.IterableIterator;

/**
 * The locations an XPointer query selects.
 */
public interface MinetraLocationIteratorIf extends IterableIterator<MinetraLocationIf>
{
    /**
     * Returns the number of locations.
     */
    int size();
}
