package xDB.core;

/**
 * The nodes of a node set for which a predicate is true, the predicate being evaluated for each
 * node with that node, its position and the node set as its context. The other predicate node
 * sets differ only in how a node passes.
 */
public class NegatedNodeSet extends NodeIterator2 {

    protected final BaseFactory filter;

    protected final NodeIterator2 nodeSet;

    /** Whether the predicate's value does not depend on its context. */
    protected final boolean constant;

    public NegatedNodeSet(BaseFactory filter, NodeIterator2 nodeSet, boolean constant) throws XPathException {
        this.filter = filter;
        this.nodeSet = nodeSet.isOrdered() ? nodeSet : new SortingNodeIterator(nodeSet);
        this.constant = constant;
    }

    @Override
    public DomNode first() throws XPathException {
        position = 0;
        passContext(nodeSet);
        return accept(nodeSet.first());
    }

    @Override
    public DomNode next() throws XPathException {
        return accept(nodeSet.nextNode());
    }

    private DomNode accept(DomNode n) throws XPathException {
        for (; n != null; n = nodeSet.nextNode())
            if (passes(n, nodeSet.getIndex())) {
                position++;
                return currentNode = n;
            }
        return currentNode = null;
    }

    /** Whether the node at the position passes the predicate. */
    protected boolean passes(DomNode n, int index) throws XPathException {
        return value(n, index).getBooleanValue();
    }

    /** The predicate's value for a node. */
    protected ExecutionResult value(DomNode n, int index) throws XPathException {
        filter.setContext(environment, n, index, nodeSet, rootNode);
        return filter.evaluate();
    }

    /** The predicate's value in this node set's own context (for a constant predicate). */
    protected ExecutionResult constantValue() throws XPathException {
        filter.setContext(environment, contextNode, contextPosition, contextIterator, rootNode);
        return filter.evaluate();
    }

    @Override
    public NodeIterator2 copy() throws XPathException {
        return new NegatedNodeSet(filter, nodeSet.duplicate(), constant);
    }
}
