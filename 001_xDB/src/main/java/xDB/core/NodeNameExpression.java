/*
 * Expression that returns a node's name as a string. If there is an operand, it is evaluated in
 * the current context and its first node is used; otherwise the context node is used.
 */
package xDB.core;

public class NodeNameExpression
extends BaseFactory {
    private BaseFactory operand;

    public NodeNameExpression(BaseFactory operand) throws XPathException {
        this.operand = operand;
    }

    @Override
    public ExecutionResult evaluate() throws XPathException {
        DomNode node;
        if (this.operand == null) {
            node = this.contextNode;
        } else {
            this.operand.setContext(this.environment, this.contextNode, this.contextPosition, this.contextSize, this.variables);
            ExecutionResult result = this.operand.evaluate();
            NodeSequence nodeSet = result.asNodeSet();
            node = nodeSet.firstNode();
        }
        // An empty node set or a node without a name both yield the empty string instead of an
        // empty result.
        if (node == null) {
            return new StringResult("");
        }
        if (node.getNodeName() == null) {
            return new StringResult("");
        }
        return new StringResult(node.getNodeName());
    }
}
