/*
 * Iterates the following siblings of the context node that pass a node-type test, where a text
 * test also matches CDATA sections. first() resets position and scans forward from the context
 * node's next sibling, and next() continues from the current match, raising position on each hit.
 * getSize() counts the matches in a separate scan and caches the count in size. Attribute
 * contexts, node-type-202 contexts and a context equal to rootNode yield nothing.
 */
package xDB.core;

import org.w3c.dom.Node;

/**
 * This iterator returns an iteration of the following sibling nodes of the
 * context node. The type of the nodes in this iteration is specificed by a node
 * test.
 */
public class FollowingSiblingIterator extends TypedItem {

    /**
     * Initializes the implementation of the unordered node iterator.
     * 
     * @param type node type
     * @throws XPathException if a fatal error occurs while accessing the nodes
     */
    public FollowingSiblingIterator(short type) throws XPathException {
        super(type);
    }

    /*
     * (non-Javadoc)
     * 
     * @see xDB.core.TypedItem#start()
     */
    @Override
    public DomNode start() throws XPathException {
        // Starting and rewinding share one path, so both reset position and rescan from the
        // context node.
        return first();
    }

    /*
     * (non-Javadoc)
     * 
     * @see xDB.core.TypedItem#first()
     */
    @Override
    public DomNode first() throws XPathException {
        position = 0;
        // Attributes and node-type-202 contexts give an empty iteration, so current is set to
        // null.
        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE || contextNode.getNodeType() == 202) {
            current = null;
        } else {
            // A context equal to rootNode returns no siblings.
            if (contextNode.equals(rootNode)) {
                return (current = null);
            }
            current = (DomNode) contextNode.getNextSibling();
            while (current != null) {
                short cType = current.getNodeType();
                // A text test also matches CDATA: with siblings element, CDATA, text, the first
                // match is the CDATA at position 1.
                if (type == Node.TEXT_NODE) {
                    if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
                        position++;
                        break;
                    }
                } else if (cType == type) {
                    position++;
                    break;
                }
                current = (DomNode) current.getNextSibling();
            }
            return current;
        }
        return current;
    }

    /*
     * (non-Javadoc)
     * 
     * @see xDB.core.TypedItem#next()
     */
    @Override
    public DomNode next() throws XPathException {
        // Precondition: current must be non-null, i.e. the previous first() or next() returned a
        // node.
        current = (DomNode) current.getNextSibling();
        while (current != null) {
            short cType = current.getNodeType();
            if (type == Node.TEXT_NODE) {
                if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
                    position++;
                    break;
                }
            } else if (cType == type) {
                position++;
                break;
            }
            current = (DomNode) current.getNextSibling();
        }
        return current;
    }

    /*
     * (non-Javadoc)
     * 
     * @see xDB.core.TypedItem#getSize()
     */
    @Override
    public int getSize() throws XPathException {
        // A size of -1 means not yet counted. After the first count the cached value is returned
        // without rescanning.
        if (size != -1) {
            return size;
        }
        size = 0;
        // These empty cases match those in first(), so getSize() agrees with the number of nodes
        // iterated.
        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE || contextNode.getNodeType() == 202) {
            return size;
        } else {
            if (contextNode.equals(rootNode)) {
                return size;
            }
            DomNode cNode = (DomNode) contextNode.getNextSibling();
            while (cNode != null) {
                short cType = cNode.getNodeType();
                if (type == Node.TEXT_NODE) {
                    if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
                        size++;
                    }
                } else if (cType == type) {
                    size++;
                }
                cNode = (DomNode) cNode.getNextSibling();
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
        // The new instance has the same node test and none of this iterator's position or cached
        // size.
        return new FollowingSiblingIterator(type);
    }

}
