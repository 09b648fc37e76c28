/*
 * Iterates the namespace nodes in scope for the context node. It climbs parent links from a
 * starting node to a type-9 node, gathers the namespace nodes of every type-1 node on the way, and
 * keeps one per name. firstNode must be called before nextNode, because it builds both the list
 * and the iterator that nextNode walks. getSize builds its own list and caches only the count.
 */
package xDB.core;

import java.util.Iterator;
import java.util.Vector;

public class NamespaceAxisIterator extends NodeIterator2 {

    private transient Vector namespaceNodes;
    private transient Iterator nodeIterator;

    public NamespaceAxisIterator() throws XPathException {
    }


    /**
     * Checks if a <code>Vector</code> already contains a namespace node with the same name.
     */
    private boolean containsNamespace(Namespace node, Vector namespaceNodes) throws XPathException {
        for (Iterator i = namespaceNodes.iterator(); i.hasNext(); ) {
            Namespace n = (Namespace) i.next();
            if (n.getNodeName() != null) {
                if (n.getNodeName().equals(node.getNodeName())) {
                    return true;
                }
            } else if (node.getNodeName() == null) {
                return true;
            }
        }
        return false;
    }

    private Vector collectNamespaces() throws XPathException {
        final Vector newList = new Vector();
        final Vector allNamespaceNodes = new Vector();
        XPathNode node = null;
        // For node types 301 and 302 the walk starts from a related parent element instead of the
        // context node itself.
        if (contextNode.getNodeType() == 301) {
            node = contextNode.getParentElement();
        } else if (contextNode.getNodeType() == 302) {
            node = contextNode.getOwnerNode().getParentElement();
        } else {
            node = contextNode;
        }
        while (node.getNodeType() != 9) {
            if (node.getNodeType() == 1) {
                for (Iterator i = ((ElementNode) node).getNamespaceNodes(); i.hasNext(); ) {
                    // Each node goes in at index 0, so the list ends up ordered from the outermost
                    // ancestor inward, with each element's own nodes reversed. The filter below
                    // keeps the first node per name in that order.
                    allNamespaceNodes.insertElementAt(i.next(), 0);
                }
            }
            node = node.getParent();
        }
        for (Iterator allIterator = allNamespaceNodes.iterator(); allIterator.hasNext(); ) {
            node = (XPathNode) allIterator.next();
            if (!containsNamespace((Namespace) node, newList)) {
                newList.add(node);
            }
        }
        return newList;
    }

    @Override
    public XPathNode firstNodeAlias() throws XPathException {
        return firstNode();
    }

    @Override
    public XPathNode firstNode() throws XPathException {
        // Recomputes the list on every call, so restarting reflects the current tree and resets
        // position, which counts the nodes returned so far.
        position = 0;
        namespaceNodes = collectNamespaces();
        nodeIterator = namespaceNodes.iterator();
        if (nodeIterator.hasNext()) {
            currentNode = (XPathNode) nodeIterator.next();
            position++;
            return currentNode;
        } else {
            return currentNode = null;
        }
    }

    @Override
    public XPathNode nextNode() throws XPathException {
        // At the end currentNode is set to null, and later calls keep returning null.
        if (nodeIterator.hasNext()) {
            currentNode = (XPathNode) nodeIterator.next();
            position++;
            return currentNode;
        } else {
            return currentNode = null;
        }
    }


    @Override
    public int getSize() throws XPathException {
        // A size of -1 means not computed yet; after the first call the count is reused without
        // collecting again.
        if (size != -1) {
            return size;
        }
        Vector _uList = collectNamespaces();
        return size = _uList.size();
    }

    @Override
    public NodeIterator2 copyAxis() throws XPathException {
        // The copy starts with no collected list; firstNode must run on it before nextNode.
        return new NamespaceAxisIterator();
    }
}
