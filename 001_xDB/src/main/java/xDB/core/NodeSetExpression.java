/*
 * Wraps a node iterator as an expression: evaluate initializes it with the inherited evaluation
 * state, then returns it inside a NodeSetResult.
 */
package xDB.core;

public class NodeSetExpression
    extends BaseFactory {

    private NodeIterator2 nodeSet;

    public NodeSetExpression(NodeIterator2 aNodeSet)
        throws XPathException {
        nodeSet = aNodeSet;
    }

    @Override
    public ExecutionResult evaluate()
        throws XPathException {
        nodeSet.initialize(environment, context, variables, functions, namespaces);
        return new NodeSetResult(nodeSet);
    }
}
