package xDB.core;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

/**
 * The DOM TreeWalker of a stored subtree (DocumentNode.createTreeWalker). Nodes that whatToShow hides
 * or the filter skips are passed over, their children taking their place; a node the filter
 * rejects is passed over with its subtree, as are the children of an unexpanded entity reference.
 */
public class TraversalTreeWalker extends NodeTreeWalker implements TreeWalker {

    private DomNodeBase current;

    public TraversalTreeWalker(DomNodeBase root, int whatToShow, NodeFilter filter, boolean expandEntityReferences) {
        super(root, whatToShow, filter, expandEntityReferences);
        current = root;
    }

    public Node getCurrentNode() {
        return current;
    }

    public void setCurrentNode(Node node) {
        if (node == null)
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "The current node cannot be null");
        current = (DomNodeBase) node;
    }

    public Node parentNode() {
        for (DomNodeBase node = current; !node.equals(root) && (node = node.parent()) != null;)
            if (isAccepted(node))
                return moveTo(node);
        return null;
    }

    public Node firstChild() {
        return moveTo(isUnexpandedEntity(current) ? null : shown(current.firstChild(), true));
    }

    public Node lastChild() {
        return moveTo(isUnexpandedEntity(current) ? null : shown(current.lastChild(), false));
    }

    public Node previousSibling() {
        return moveTo(sibling(false));
    }

    public Node nextSibling() {
        return moveTo(sibling(true));
    }

    public Node previousNode() {
        return moveTo(previousNode(current));
    }

    public Node nextNode() {
        return moveTo(nextNode(current));
    }

    private DomNodeBase moveTo(DomNodeBase node) {
        if (node != null)
            current = node;
        return node;
    }

    /**
     * The first (forward) or last shown node among the node and its following (or preceding)
     * siblings, looking into the nodes that are not shown but not rejected.
     */
    private DomNodeBase shown(DomNodeBase node, boolean forward) {
        for (; node != null; node = forward ? node.nextSibling() : node.previousSibling()) {
            if (isAccepted(node))
                return node;
            DomNodeBase inner = isRejectedOrUnexpanded(node) ? null : shown(forward ? node.firstChild() : node.lastChild(), forward);
            if (inner != null)
                return inner;
        }
        return null;
    }

    /** The next or previous shown sibling of the current node, leaving parents that are not shown. */
    private DomNodeBase sibling(boolean forward) {
        for (DomNodeBase node = current; !node.equals(root);) {
            DomNodeBase found = shown(forward ? node.nextSibling() : node.previousSibling(), forward);
            if (found != null)
                return found;
            node = node.parent();
            if (node == null || isAccepted(node))
                return null;
        }
        return null;
    }
}
