/*
 * Iterates over the type-1 (element) nodes reached by following the axis from a start node,
 * handing them out in reverse of axis order. The start node is the context node itself, or for
 * context types 301 and 302 the start node of the context or of its owner. first collects the
 * matches into a vector and must run before next, which only walks that vector. getSize counts the
 * same nodes separately and keeps the count in size.
 */
package xDB.core;

import java.util.Iterator;
import java.util.Vector;

public class ChildElementIterator extends NodeIterator2
{
    private transient Vector children;
    private transient Iterator childIterator;

    public ChildElementIterator() throws XPathException
    {
    } // constructor

    @Override
    public XmlNode reset() throws XPathException
    {
        return first();
    } // reset

    @Override
    public XmlNode first() throws XPathException
    {
        // collects the matching element nodes in reverse order and positions on the first one.
        children = new Vector();
        XmlNode cNode = null;
        if (contextNode.getNodeType() == 301) {
            cNode = contextNode.getStartNode();
        }
        else if (contextNode.getNodeType() == 302) {
            cNode = contextNode.getOwnerNode().getStartNode();
        }
        else {
            cNode = contextNode;
        }
        while (cNode != null) {
            if (cNode.getNodeType() == 1) {
                // Inserting at index 0 reverses the axis order, so the node found last along the
                // axis is returned first.
                children.insertElementAt(cNode, 0);
            }
            cNode = cNode.nextInAxis(axis);
        }
        position = 0;
        currentNode = null;
        childIterator = children.iterator();
        if (childIterator.hasNext()) {
            currentNode = (XmlNode) childIterator.next();
        }
        if (currentNode != null) {
            // position starts at the match count and next lowers it once per node, so three
            // matches come out at positions 3, 2, 1. With no match it stays 0 and null is
            // returned.
            position = children.size();
        }
        return currentNode;
    } // first

    @Override
    public XmlNode next() throws XPathException
    {
        // this is supposed to set the next node, and position appropriately.
        if (childIterator.hasNext()) {
            currentNode = (XmlNode) childIterator.next();
            position--;
        }
        else {
            currentNode = null;
        }
        return currentNode;
    } // next

    @Override
    public int getSize() throws XPathException
    {
        // A size other than -1 is reused without walking the axis again; the count repeats the
        // start-node choice and type test of first.
        if (size != -1) return size; // cached result.
        size = 0;
        XmlNode cNode = null;
        if (contextNode.getNodeType() == 301) {
            cNode = contextNode.getStartNode();
        }
        else if (contextNode.getNodeType() == 302) {
            cNode = contextNode.getOwnerNode().getStartNode();
        }
        else {
            cNode = contextNode;
        }
        while (cNode != null) {
            if (cNode.getNodeType() == 1) {
                size++;
            }
            cNode = cNode.nextInAxis(axis);
        }
        return size;
    }

    @Override
    public NodeIterator2 getIndependentClone() throws XPathException
    {
        // Returns a fresh iterator that carries none of the collected nodes or position of this
        // one.
        return new ChildElementIterator();
    } // getIndependentClone.

} // class ChildElementIterator
