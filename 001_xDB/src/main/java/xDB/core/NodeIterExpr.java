/*
 * Expression that iterates from the current context item through DocumentOrderIterator2 and
 * declares a node sequence as its static type.
 */
package xDB.core;

public class NodeIterExpr extends Argument {
    public NodeIterExpr(ExpressionInfo info){
        super(info);
    }

    @Override
    public ItemSequence iterate(DynamicContext context, boolean ordered) {
        return new DocumentOrderIterator2(info, context, context.getContextItem());
    }

    @Override
    public SequenceType getStaticType(){
        return SequenceType.NODE_SEQUENCE;
    }
}
