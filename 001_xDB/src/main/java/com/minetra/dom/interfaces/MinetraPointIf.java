package com.minetra.dom.interfaces;

/**
 * An XPointer point: a position in a container node.
 */
public interface MinetraPointIf extends MinetraLocationIf
{
}
