package xDB.core;

/**
 * Path iterator for path expressions containing predicates that are
 * index-accelerated. Starts at the start of the index, and returns the items
 * matching the path.
 */
public final class IndexedPathIterator extends PathIterator {

    private IndexWalk indexWalk;

    private final IndexPlan indexNode;
    private final ExprParent indexPathNode;
    private final TupleKeyTracker indexListener;

    /**
     * Initializes the path iterator.
     * 
     * @param context dynamic context
     * @param pathExpr path expression
     * @param preds predicates
     * @param indexPlan the index to use
     * @param listener tuple key listener
     */
    public IndexedPathIterator(DynamicContext context, PathExpression pathExpr, PredicateValues[] preds, IndexWalkPlan indexPlan,
            TupleKeyTracker listener) {
        super(context, pathExpr, preds);

        indexNode = indexPlan.getIndexPlan();
        indexPathNode = indexPlan.getWalkRoot().getParentExpr();
        indexListener = listener;

        resetWalk();
    }

    private void resetWalk() {
        Item newWalkTop = indexNode.nextWalkTop(this, indexPathNode == null);
        if (newWalkTop == null) {
            indexWalk = null;
        } else {
            indexWalk = new IndexWalk(this, indexPathNode, newWalkTop, QueryContextHolder.isScoringActive() ? newWalkTop.getScore() : 1);
        }
    }

    public void reportIndexKey(Object key, int numIndexValues) {
        if (indexListener != null) {
            indexListener.updateKey(key, numIndexValues);
        }
    }

    @Override
    public final Item nextItem() {
        while (indexWalk != null) {
            Item current = indexWalk.next();
            if (current != null) {
                return current;
            }
            resetWalk();
        }
        return null;
    }

    @Override
    public final int getProperties() {
        return (getPathExpr().isLocallyOrdered() ? 4 : 0);
    }
}
