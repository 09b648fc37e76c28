package xDB.core;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * The DOM NodeIterator of a stored subtree (DocumentNode.createNodeIterator): the shown nodes in
 * document order. Unlike a TreeWalker it looks below the nodes the filter rejects.
 */
public class TraversalNodeIterator extends NodeTreeWalker implements NodeIterator {

    private DomNodeBase reference;

    /** Whether the iterator stands before its reference node (else after it). */
    private boolean beforeReference = true;

    public TraversalNodeIterator(DomNodeBase root, int whatToShow, NodeFilter filter, boolean expandEntityReferences) {
        super(root, whatToShow, filter, expandEntityReferences);
        reference = root;
    }

    @Override
    public boolean isFilterRejected(DomNodeBase node) {
        return false;
    }

    public Node nextNode() {
        DomNodeBase node = beforeReference && isAccepted(reference) ? reference : nextNode(reference);
        if (node != null) {
            reference = node;
            beforeReference = false;
        }
        return node;
    }

    public Node previousNode() {
        DomNodeBase node = !beforeReference && isAccepted(reference) ? reference : previousNode(reference);
        if (node != null) {
            reference = node;
            beforeReference = true;
        }
        return node;
    }

    /** A no-op since DOM Level 3. */
    public void detach() {
    }
}
