/*
 * Evaluates a conjunction as a score: -1 from either side means no match and skips the rest,
 * otherwise the result is the product of both scores when scoring is on, or 1 when it is off.
 */
package xDB.core;

/** Both predicates hold (type 6): the scores multiply. */
public class AndExpression extends BinaryExpr
{
    public AndExpression(ExprBase leftChild, ExprBase rightChild, boolean negated)
    {
        super((short) 6, leftChild, rightChild, negated);
    }

    @Override
    public String getTypeAsString()
    {
        return "and";
    }

    @Override
    public boolean isCombining()
    {
        return true;
    }

    @Override
    public double evaluate(EvalContext result, Item node, ExecutionStep step, int contextPosition)
    {
        double left = result.evaluateScore(getLeftChild(), node, step, contextPosition);
        if (left == -1)
            return -1;
        double right = result.evaluateScore(getRightChild(), node, step, contextPosition);
        if (right == -1)
            return -1;
        // Example: scores 0.5 and 0.8 give 0.4.
        return result.isScoringEnabled() ? left * right : 1;
    }
}
