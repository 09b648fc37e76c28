package xDB.core;

/**
 * What the predicates of a path see while they score nodes in one evaluation: the dynamic
 * context, the values of the comparisons (PredicateValues), the attribute matchers, the path and the
 * iterator that walks it.
 */
public final class EvalContext
{
    private final DynamicContext context;
    private final PathExpression pathExpression;
    private final PredicateValues[] predicates;
    private final PathIterator iterator;
    private final AttrMatcher[] matchers;

    public EvalContext(DynamicContext context, PathExpression pathExpression, PredicateValues[] predicates, PathIterator iterator)
    {
        this.context = context;
        this.pathExpression = pathExpression;
        this.predicates = predicates;
        this.iterator = iterator;
        this.matchers = pathExpression.getPattern().createMatchers();
    }

    /** The predicate's score for the node, its negation applied: -1 when it does not hold. */
    public double evaluateScore(ExprBase predicate, Item node, ExecutionStep step, int contextPosition)
    {
        double score = predicate.evaluate(this, node, step, contextPosition);
        if (predicate.isNegated())
            return score == -1 ? 1 : -1;
        return score;
    }

    public DynamicContext getContext()
    {
        return context;
    }

    public DynamicContext getDynamicContext()
    {
        return context;
    }

    public ExpressionInfo getExpressionInfo()
    {
        return pathExpression.getInfo();
    }

    public PathExpression getPathExpression()
    {
        return pathExpression;
    }

    public PathIterator getPathIterator()
    {
        return iterator;
    }

    public PredicateValues getPredicate(int index)
    {
        return predicates[index];
    }

    public AttrMatcher getMatcher(int id)
    {
        return matchers[id];
    }

    /** Comparisons use the codepoint collation, as general comparisons do. */
    public StringCollator getCollator()
    {
        return null;
    }

    public boolean isScoringEnabled()
    {
        return context.isScoring();
    }

    /** Whether scores are computed (averaged over the matches): the scoring mode. */
    public boolean isUpdating()
    {
        return context.isScoring();
    }

    /** Binds the attribute matchers to the node about to be scored. */
    void reset(Item node)
    {
        for (AttrMatcher matcher : matchers)
            matcher.setNode(node);
    }
}
