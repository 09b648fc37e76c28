package com.minetra.core.interfaces;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.util.interfaces.IterableIterator;

/**
 * An iterator over nodes, for example the nodes an index finds for a key.
 */
public interface MinetraNodeIteratorIf extends IterableIterator<MinetraNodeIf>
{
}
