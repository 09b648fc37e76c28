package com.minetra.dom.interfaces;

import org.w3c.dom.NamedNodeMap;

/**
 * The attributes of a stored element.
 */
public interface MinetraNamedNodeMapIf extends NamedNodeMap
{
    MinetraNodeIf getNamedItemNS(String namespaceURI, String localName);
}
