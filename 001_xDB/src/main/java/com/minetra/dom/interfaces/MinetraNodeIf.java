package com.minetra.dom.interfaces;

import com.minetra.util.interfaces.IterableIterator;

import org.w3c.dom.Node;

/**
 * A node of a stored document or of the library tree. The DOM methods return the stored types.
 */
public interface MinetraNodeIf extends Node
{
    MinetraNodeIf getFirstChild();

    MinetraNamedNodeMapIf getAttributes();

    MinetraNodeListIf getChildNodes();

    /**
     * Returns the child nodes as an array.
     */
    MinetraNodeIf[] getChildren();

    /**
     * Returns the first child element with the given local name and namespace URI, or null. Note
     * the order of the arguments: the local name comes first.
     */
    MinetraElementIf getFirstChildElementByNameNS(String localName, String namespaceURI);

    /**
     * Returns the child elements with the given namespace URI and local name. Note the order of
     * the arguments: the namespace URI comes first, as in the DOM's *NS methods.
     */
    IterableIterator<MinetraElementIf> getChildElementsNS(String namespaceURI, String localName);

    MinetraNodeIf appendChild(Node newChild);

    MinetraNodeIf removeChild(Node oldChild);

    MinetraNodeIf insertBefore(Node newChild, Node refChild);

    MinetraNodeIf replaceChild(Node newChild, Node oldChild);
}
