package xDB.core;

/**
 * The node of a node set at the position a constant number predicate gives ([2]), evaluated once.
 */
public class ConstantTrueNodeSet extends NegatedNodeSet {

    private transient double wanted;

    public ConstantTrueNodeSet(BaseFactory filter, NodeIterator2 nodeSet) throws XPathException {
        super(filter, nodeSet, true);
    }

    @Override
    public DomNode first() throws XPathException {
        wanted = constantValue().getNumberValue();
        return super.first();
    }

    @Override
    protected boolean passes(DomNode n, int index) {
        return index == wanted;
    }

    @Override
    public NodeIterator2 copy() throws XPathException {
        return new ConstantTrueNodeSet(filter, nodeSet.duplicate());
    }
}
