/*
 * Expression that wraps its integer list in a UnionNodeSet, gives that set the current evaluation
 * context, and returns it as a node-set result.
 */
package xDB.core;

public class UnionExpression
extends BaseFactory {
    private IntList source;

    public UnionExpression(IntList source) throws XPathException {
        this.source = source;
    }

    @Override
    public ExecutionResult evaluate() throws XPathException {
        UnionNodeSet union = new UnionNodeSet(this.source);
        union.setContext(this.environment, this.contextNode, this.contextPosition, this.contextSize, this.variables);
        return new NodeSetResult(union);
    }
}
