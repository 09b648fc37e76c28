/*
 * Iterates the preceding siblings of the context node that match one node type, in document order
 * with the farthest sibling first. getSize counts the matches by walking backwards and caches the
 * count in size. first() restarts from the parent's first child and sets position to that count.
 * next() then walks forward from current and lowers position by one per match. next() must only
 * follow a first() or start() that returned a node.
 */
package xDB.core;

import org.w3c.dom.Node;

/**
 * This iterator returns an iteration of the preceding sibling nodes of the
 * context node with a specified node type.
 */
public class TypedPrecedingSiblingIterator extends TypedItem {

    /**
     * Initializes the implementation of the unordered node iterator.
     * 
     * @param type node type
     * @throws XPathException if a fatal error occurs while accessing the nodes
     */
    public TypedPrecedingSiblingIterator(short type) throws XPathException {
        super(type);
    }

    /*
     * (non-Javadoc)
     * 
     * @see xDB.core.TypedItem#start()
     */
    @Override
    public DomNode start() throws XPathException {
        return first();
    }

    /*
     * (non-Javadoc)
     * 
     * @see xDB.core.TypedItem#first()
     */
    @Override
    public DomNode first() throws XPathException {
        // Position is reset before either early return, so an empty iteration leaves it at 0.
        position = 0;
        // For an attribute context node or node types 202, 301 and 302, the iteration is empty.
        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE || contextNode.getNodeType() == 202
                || contextNode.getNodeType() == 301 || contextNode.getNodeType() == 302) {
            return (current = null);
        } else {
            // Nothing precedes the traversal root within the traversal, so the iteration is empty.
            if (contextNode.equals(rootNode)) {
                return (current = null);
            }
            // The scan runs forward from the parent's first child and stops on reaching the
            // context node itself.
            current = (DomNode) contextNode.parentWithin(rootNode).getFirstChild();
            while (!contextNode.equals(current)) {
                short cType = current.getNodeType();
                // A text test also matches CDATA sections.
                if (type == Node.TEXT_NODE) {
                    if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
                        // The axis is reversed, so the farthest match gets the highest position.
                        // With element siblings a, a text node and b before the context node and
                        // an element test, getSize is 2: a gets position 2 and b gets position 1.
                        position = getSize();
                        return current;
                    }
                } else if (cType == type) {
                    position = getSize();
                    return current;
                }
                current = (DomNode) current.getNextSibling();
            }
            return (current = null);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see xDB.core.TypedItem#next()
     */
    @Override
    public DomNode next() throws XPathException {
        // The scan continues after the last node returned. Reaching the context node ends the
        // iteration with null, and by then position has come down to 1 for the nearest match.
        current = (DomNode) current.getNextSibling();
        while (!contextNode.equals(current)) {
            short cType = current.getNodeType();
            if (type == Node.TEXT_NODE) {
                if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
                    position--;
                    return current;
                }
            } else if (cType == type) {
                position--;
                return current;
            }
            current = (DomNode) current.getNextSibling();
        }
        return (current = null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see xDB.core.TypedItem#getSize()
     */
    @Override
    public int getSize() throws XPathException {
        // A size of -1 means the siblings are not counted yet; after the first call the cached
        // count is returned.
        if (size != -1) {
            return size;
        }
        size = 0;
        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE || contextNode.getNodeType() == 202
                || contextNode.getNodeType() == 301 || contextNode.getNodeType() == 302) {
            return size;
        } else {
            if (contextNode.equals(rootNode)) {
                return size;
            }
            // The count walks backwards from the context node, using the same type rules as first
            // and next.
            DomNode cNode = (DomNode) contextNode.getPreviousSibling();
            while (cNode != null) {
                short cType = cNode.getNodeType();
                if (type == Node.TEXT_NODE) {
                    if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
                        size++;
                    }
                } else if (cType == type) {
                    size++;
                }
                cNode = (DomNode) cNode.getPreviousSibling();
            }
            return size;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see xDB.core.TypedItem#newInstance()
     */
    @Override
    public NodeIterator2 newInstance() throws XPathException {
        return new TypedPrecedingSiblingIterator(type);
    }

}
