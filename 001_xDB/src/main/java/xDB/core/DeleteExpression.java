package xDB.core;

import java.util.ArrayList;

/**
 * Expression used to delete a node.
 */
public class DeleteExpression extends AxisStep {
    
        /**
         * Constructs an expression used to delete nodes.
         * @param info The information about this expression.
         * @param e1 target expression.
         */ 
        public DeleteExpression(ExpressionInfo info, Argument e1) {
            super(info, e1);
        }
        
        @Override
        public SequenceType getResultType() {
            return SequenceType.EMPTY;
        }
              
        @Override
        public ItemSequence evaluate(
            DynamicContext ctx,
            boolean ordered) {
            
            // Targets are checked against SequenceType.NODES before any lock is taken.
            ItemSequence targetSeq = operand.evaluate(ctx, ordered).checkType(info, "Target for delete expression", SequenceType.NODES, false);
            // Collect the locks of every target node first and queue them as one pending removal.
            // Nothing is deleted during evaluation, so the result is always empty.
            ArrayList<DomNodeBase> al = new ArrayList<DomNodeBase>();            
            for (Item targetItem = targetSeq.nextItem(); targetItem != null; targetItem = targetSeq.nextItem()) {
                al.add(targetItem.getLock());
            }
            ctx.addModification(new Modifications.RemoveModification(al), info);
            return new EmptySequence(info);
        }
}
