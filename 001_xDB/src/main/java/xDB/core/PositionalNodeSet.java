package xDB.core;

/**
 * The nodes of a node set filtered by a predicate that is not a number: a constant one is
 * evaluated once and keeps all nodes or none.
 */
public class PositionalNodeSet extends NegatedNodeSet {

    private transient boolean pass;

    public PositionalNodeSet(BaseFactory filter, NodeIterator2 nodeSet, boolean constant) throws XPathException {
        super(filter, nodeSet, constant);
    }

    @Override
    public DomNode first() throws XPathException {
        if (constant)
            pass = constantValue().getBooleanValue();
        return super.first();
    }

    @Override
    protected boolean passes(DomNode n, int index) throws XPathException {
        return constant ? pass : super.passes(n, index);
    }

    @Override
    public NodeIterator2 copy() throws XPathException {
        return new PositionalNodeSet(filter, nodeSet.duplicate(), constant);
    }
}
