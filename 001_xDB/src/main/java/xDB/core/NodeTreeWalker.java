package xDB.core;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Walks the node tree under a root in document order.
 */
public abstract class NodeTreeWalker {

    /**
     * bit mask of the node types to show
     */
    private long whatToShowMask;

    /**
     * Used to determine whether or not a node should be accepted
     */
    private NodeFilter nodeFilter;

    /**
     * if false then entity reference nodes will not be entered
     */
    private boolean expandEntities;

    /**
     * root of the subtree to walk
     */
    public DomNodeBase root;

    /**
     * Constructor.
     * 
     * @param root the root of the subtree
     * @param whatToShow filter flag
     * @param nodeFilter a filter interface
     * @param expandEntityReferences entity reference flag
     */
    public NodeTreeWalker(DomNodeBase root, long whatToShow, NodeFilter nodeFilter, boolean expandEntityReferences) {
        this.root = root;
        whatToShowMask = whatToShow;
        expandEntities = expandEntityReferences;
        this.nodeFilter = nodeFilter;
    }

    /**
     * @return What to show flag
     */
    public int getWhatToShow() {
        return (int) whatToShowMask;
    }

    /**
     * @return Node Filter
     */
    public NodeFilter getFilter() {
        return nodeFilter;
    }

    /**
     * @return Expand entity references flag
     */
    public boolean getExpandEntityReferences() {
        return expandEntities;
    }

    /**
     * @return Root lock
     */
    public DomNodeBase getRoot() {
        return root;
    }

    // //////////////////////////////////////////////////////////////////
    // Internals
    // //////////////////////////////////////////////////////////////////

    /**
     * These methods are used to get the next/previous node, necessarily
     * ignoring any subtrees rooted by entity references if entity expansion is
     * off. They are used both to implement the primary next/previous-node
     * navigation offerings, and also to advance from a rejected node to another
     * likely candidate.
     **/

    /**
     * Goes to the next sibling, or (when there is none) up to the nearest
     * ancestor that has a next sibling, without leaving the subtree of the
     * root.
     * 
     * @param node lock to start from
     * 
     * @return the next node outside the subtree of the given node, or null
     */
    public DomNodeBase getNextSkippingChildren(DomNodeBase node) {
        if (node.nextSibling() != null) {
            return node.nextSibling();
        }
        while ((node = node.parent()) != null) {
            if (node.equals(root)) {
                return null;
            }
            if (node.nextSibling() != null) {
                return node.nextSibling();
            }
        }
        return null;
    }

    /**
     * Dives in to the first child of the current node, unless it is rejected or
     * an unexpanded entity reference; otherwise skips its children.
     * 
     * @param node starting current node
     * 
     * @return lock to the next candidate node, or null
     */
    public DomNodeBase getNextCandidate(DomNodeBase node) {
        if (node.firstChild() != null && !isRejectedOrUnexpanded(node)) {
            return node.firstChild();
        }
        if (node.equals(root)) {
            return null;
        }
        return getNextSkippingChildren(node);
    }

    /**
     * Implementation of nextNode - tries the default move, and if not accepted
     * repeatedly looks for a better one.
     * 
     * @param origin the original location
     * 
     * @return lock to the next node
     */
    public DomNodeBase nextNode(DomNodeBase origin) {
        DomNodeBase node = origin;
        while ((node = getNextCandidate(node)) != null) {
            if (isAccepted(node)) {
                break;
            }
        }
        return node;
    }

    /**
     * Returns the previous node in document order: the deepest last descendant
     * of the previous sibling (not descending below rejected nodes or
     * unexpanded entity references), or the parent if there is no previous
     * sibling. Returns null at the root.
     */
    public DomNodeBase getPreviousCandidate(DomNodeBase node) {
        if (this.root.equals(node)) {
            return null;
        }

        if (node.previousSibling() != null) {
            DomNodeBase sibling;
            for (sibling = node.previousSibling(); sibling.lastChild() != null && !isRejectedOrUnexpanded(sibling); sibling = sibling.lastChild()) {
            }
            return sibling;
        }
        return node.parent();
    }

    /**
     * Implementation of previousNode
     * 
     * @param origin the original location
     * 
     * @return lock to the previous node
     **/
    public DomNodeBase previousNode(DomNodeBase origin) {
        DomNodeBase node = origin;
        while ((node = getPreviousCandidate(node)) != null) {
            if (isAccepted(node)) {
                break;
            }
        }
        return node;
    }

    /**
     * Checks the node against whatToShow.
     * 
     * @param node node to check
     * @return true if should be shown
     */
    public boolean isShowable(DomNodeBase node) {
        return isNodeTypeShown(node, whatToShowMask);
    }

    /**
     * Checks the node against whatToShow.
     * 
     * @param n node to check
     * @param whatToShow show flag
     * @return true if node should be shown
     */
    public static boolean isNodeTypeShown(Node n, long whatToShow) {
        // shift the bit of the node type to match the mask
        short nodeType = n.getNodeType();
        return ((whatToShow & (1 << (nodeType - 1))) != 0);
    }

    /**
     * Checks for entity reference nodes when expansion of entity references
     * is turned off.
     * 
     * @param node target node to check
     * @return true if target node is an unexpanded entity reference
     */
    public boolean isUnexpandedEntity(DomNodeBase node) {
        return node.getNodeType() == Node.ENTITY_REFERENCE_NODE && !getExpandEntityReferences();
    }

    /**
     * Calls the node filter.
     * 
     * @param node target node to check
     * @return true if the filter rejects or skips the node
     */
    public boolean isFilterExcluded(DomNodeBase node) {
        if (nodeFilter == null) {
            return false;
        }
        short filterValue = nodeFilter.acceptNode(node);
        return (filterValue == NodeFilter.FILTER_REJECT || filterValue == NodeFilter.FILTER_SKIP);
    }

    /**
     * Calls the node filter.
     * 
     * @param node target node to check
     * @return true if the filter rejects the node
     */
    public boolean isFilterRejected(DomNodeBase node) {
        if (nodeFilter == null) {
            return false;
        }
        return nodeFilter.acceptNode(node) == NodeFilter.FILTER_REJECT;
    }

    /**
     * Calls the node filter.
     * 
     * @param n node to check
     * @return true if node should be skipped
     */
    public boolean isFilterSkipped(DomNodeBase n) {
        if (nodeFilter == null) {
            return false;
        }
        return nodeFilter.acceptNode(n) == NodeFilter.FILTER_SKIP;
    }

    /**
     * Common to both: quickly leapfrogs over rejected nodes. Note that this
     * version will not dive into the contents of an EntityRef if
     * expandEntityReferences==false.
     * 
     * @param node target node to check
     * @return true if the node is rejected or unexpanded
     */
    public boolean isRejectedOrUnexpanded(DomNodeBase node) {
        return isFilterRejected(node) || isUnexpandedEntity(node);
    }

    /**
     * Returns true if both showable and accepted by the filter.
     * 
     * @param node target location to check
     * 
     * @return true if the node is accepted
     */
    public boolean isAccepted(DomNodeBase node) {
        return isShowable(node) && !isFilterExcluded(node);
    }

}
