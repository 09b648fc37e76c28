package xDB.core;

/**
 * One step of a walk (IndexWalk) below one context node: it counts the nodes that pass the step's
 * node test, so that a predicate sees the position of the node it is evaluated on.
 */
public final class ExecutionStep
{
    private final ExprParent step;
    private Item current;
    private int position;

    public ExecutionStep(ExprParent step)
    {
        this.step = step;
    }

    public ExprParent getStep()
    {
        return step;
    }

    /** The node passed the step's node test: it is the next one in position. */
    void advance(Item node)
    {
        current = node;
        position++;
    }

    /** The 1-based position of the node (the one the step is at) among those of its context node. */
    public int getPosition(Item node)
    {
        return node.equals(current) ? position : 0;
    }
}
