package com.minetra.dom.interfaces;

/**
 * A location an XPointer selects: a node, a point or a range.
 */
public interface MinetraLocationIf
{
    /**
     * Returns the kind of location: a DOM node type for a node, or a location type of its own.
     */
    short getLocationType();
}
