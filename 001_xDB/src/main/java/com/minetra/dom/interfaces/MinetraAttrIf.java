package com.minetra.dom.interfaces;

import org.w3c.dom.Attr;

/**
 * An attribute of a stored element.
 */
public interface MinetraAttrIf extends MinetraNodeIf, Attr
{
}
