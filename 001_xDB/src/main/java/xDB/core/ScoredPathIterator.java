package xDB.core;

/**
 * Path iterator for path steps that are implied by fully scored path
 * expressions, starting at a node other than the root
 */
public final class ScoredPathIterator extends PathIterator {

    private IndexWalk indexWalk;

    private Item singleResult;

    /**
     * Initializes the path iterator.
     * 
     * @param context dynamic context
     * @param pathExpr path expression
     * @param preds predicates
     * @param top context item
     * @param topPosition context item position
     */
    public ScoredPathIterator(DynamicContext context, PathExpression pathExpr, PredicateValues[] preds, Item top, int topPosition) {
        super(context, pathExpr, preds);

        if (isValidTop(top) == false) {
            return;
        }

        ExprBase prednode = pathExpr.getStep().getPredicate();
        Item newTop = top.isNode() ? top.getNode() : top;

        double score = 1;
        if (prednode != null) {
            score = evaluatePredicate(prednode, newTop, null, topPosition);
            if (score == -1.0) { // the predicate does not match
                return;
            }
        }

        if (pathExpr.getStep().isWalkRequired()) {
            indexWalk = new IndexWalk(this, pathExpr.getStep().getParentExpr(), newTop, context
                    .isScoring() ? newTop.getScore() * score : 1);
        } else {
            singleResult = newTop.withScore(context.isScoring() ? newTop.getScore() * score : 1);
        }
    }

    @Override
    public final Item nextItem() {
        if (singleResult != null) {
            Item returnValue = singleResult;
            singleResult = null;
            return returnValue;
        }
        if (indexWalk != null) {
            return indexWalk.next();
        }
        return null;
    }

    @Override
    public final int getProperties() {
        int properties = 3;
        if (getPathExpr().getStep().isWalkRequired() == false) {
            properties |= 8; // there is only one item in
            // this iterator
        }
        if (getPathExpr().isLocallyOrdered()) {
            properties |= 4;
        }
        return properties;
    }

}
