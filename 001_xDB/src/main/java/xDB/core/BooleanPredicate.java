/*
 * Decides a predicate for one node by evaluating a boolean expression. It can first bind variables
 * for the node, its position and its score. The result is 1.0 when the expression's boolean value
 * is true and -1.0 otherwise.
 */
package xDB.core;

public final class BooleanPredicate
    extends PredicateBase
{
    public BooleanPredicate(boolean negated, int nodeVar, int positionVar, int scoreVar)
    {
        super((short) 5, negated, nodeVar, positionVar, scoreVar);
    }

    @Override
    public double evaluatePredicate(EvalContext result, Item node, ExecutionStep step, int contextPosition)
    {
        DynamicContext context = result.getDynamicContext();
        DynamicContext pContext;
        // A negative slot means that no variable is bound. A child context is made only when some
        // slot is used, so these bindings stay out of the caller's context.
        if (getNodeVar() >= 0 || getPositionVar() >= 0 || getScoreVar() >= 0)
        {
            pContext = context.createChildContext();
        }
        else pContext = context;

        if (getNodeVar() >= 0)
        {
            pContext.setVariable(getNodeVar(), new NodeValue(node));
        }

        if (getPositionVar() >= 0)
        {
            // Without an execution step the caller's context position is used; with a step, the
            // step computes the node's position.
            int position = step == null ? contextPosition : step.getPosition(node);
            pContext.setVariable(getPositionVar(), new PositionValue(position));
        }

        if (getScoreVar() >= 0)
        {
            pContext.setVariable(getScoreVar(), new FloatValue(node.getScore()));
        }

        ItemSequence subResult = getExpression().evaluate(pContext, false);
        return subResult.getBooleanValue() ? 1.0 : -1.0;
    }

    @Override
    public String getTypeAsString()
    {
        return "boolean";
    }
}
