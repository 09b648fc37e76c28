package com.minetra.dom.interfaces;

import org.w3c.dom.Element;

/**
 * An element of a stored document.
 */
public interface MinetraElementIf extends MinetraNodeIf, Element
{
    MinetraAttrIf getAttributeNodeNS(String namespaceURI, String localName);
}
