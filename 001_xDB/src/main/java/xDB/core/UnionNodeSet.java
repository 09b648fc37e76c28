package xDB.core;

import java.util.List;

/**
 * The union of the node sets of expressions (the | operator), each evaluated in this node set's
 * context, in document order.
 */
public class UnionNodeSet extends SortingNodeIterator {

    private final IntList operands;

    public UnionNodeSet(IntList operands) throws XPathException {
        super(null);
        this.operands = operands;
    }

    @Override
    protected void collect(List<DomNode> into) throws XPathException {
        for (Object operand : operands) {
            BaseFactory expression = (BaseFactory) operand;
            expression.setContext(environment, contextNode, contextPosition, contextIterator, rootNode);
            NodeIterator2 nodes = expression.evaluate().getNodeSet();
            for (DomNode n = nodes.first(); n != null; n = nodes.nextNode())
                into.add(n);
        }
    }

    @Override
    public NodeIterator2 copy() throws XPathException {
        return new UnionNodeSet(operands);
    }
}
