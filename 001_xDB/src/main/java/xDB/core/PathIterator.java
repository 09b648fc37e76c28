package xDB.core;

/**
 * The items of a path expression (PathExpression) from one top: the base of the walks with and
 * without an index. It scores nodes with the path's predicates through its EvalContext.
 */
public abstract class PathIterator extends ItemSequence
{
    private final PathExpression pathExpr;
    private final PredicateValues[] predicates;
    private final EvalContext evalContext;

    public PathIterator(DynamicContext context, PathExpression pathExpr, PredicateValues[] preds)
    {
        super(pathExpr.getInfo(), context);
        this.pathExpr = pathExpr;
        this.predicates = preds;
        this.evalContext = new EvalContext(context, pathExpr, preds, this);
    }

    public PathExpression getPathExpr()
    {
        return pathExpr;
    }

    public PredicateValues[] getPredicates()
    {
        return predicates;
    }

    /** A walk starts from a node. */
    public boolean isValidTop(Item top)
    {
        return top != null && top.isNode();
    }

    /** The node's score for the predicate (its negation applied), -1 when it does not hold. */
    public double evaluatePredicate(ExprBase predicate, Item node, ExecutionStep step, int contextPosition)
    {
        reset(node);
        return evalContext.evaluateScore(predicate, node, step, contextPosition);
    }

    /** Puts the iterator on the node the predicates score next. */
    public void reset(Item node)
    {
        evalContext.reset(node);
    }
}
