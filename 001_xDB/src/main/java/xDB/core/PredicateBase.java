package xDB.core;

/**
 * A predicate that evaluates an expression on each node (its operand), with the node, its position
 * and its score bound to the given variable slots (-1 for none).
 */
public abstract class PredicateBase extends ExprBase
{
    private final int nodeVar;
    private final int positionVar;
    private final int scoreVar;

    public PredicateBase(short type, boolean negated, int nodeVar, int positionVar, int scoreVar)
    {
        super(type, negated);
        this.nodeVar = nodeVar;
        this.positionVar = positionVar;
        this.scoreVar = scoreVar;
    }

    public int getNodeVar()
    {
        return nodeVar;
    }

    public int getPositionVar()
    {
        return positionVar;
    }

    public int getScoreVar()
    {
        return scoreVar;
    }

    @Override
    public abstract double evaluatePredicate(EvalContext result, Item node, ExecutionStep step, int contextPosition);
}
