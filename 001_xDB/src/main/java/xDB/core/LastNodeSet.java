package xDB.core;

/**
 * The nodes of a node set filtered by a predicate whose type is known only when it runs (a Java
 * method): a number keeps the node at that position, any other value is taken as a boolean.
 */
public class LastNodeSet extends NegatedNodeSet {

    public LastNodeSet(BaseFactory filter, NodeIterator2 nodeSet) throws XPathException {
        super(filter, nodeSet, false);
    }

    @Override
    protected boolean passes(DomNode n, int index) throws XPathException {
        ExecutionResult value = value(n, index);
        return value.getType() == 4 ? index == value.getNumberValue() : value.getBooleanValue();
    }

    @Override
    public NodeIterator2 copy() throws XPathException {
        return new LastNodeSet(filter, nodeSet.duplicate());
    }
}
