package xDB.core;

/**
 * Holds the index plan and the expression tree node from where it
 * should be applied.
 */
public final class IndexWalkPlan
{

    /**
     * Both fields are final and set once, and the class holds no logic beyond the pair.
     */
    private final IndexPlan indexPlan;
    private final ExprParent walkRoot;

    /**
     * Creates an IndexWalkPlan.
     * @param indexPlan Index operation being performed on the expression tree.
     * @param walkRoot The node of the expression tree from which the plan is applied.
     */
    public IndexWalkPlan(IndexPlan indexPlan, ExprParent walkRoot) {
        this.indexPlan = indexPlan;
        this.walkRoot = walkRoot;
    }

    public IndexPlan getIndexPlan() {
        return indexPlan;
    }


    public ExprParent getWalkRoot() {
        return walkRoot;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Prints each field on its own line.
        sb.append("indexPlan: " ).append(indexPlan).append("\n").
            append("walkRoot: ").append (walkRoot).append("\n");
        return sb.toString();
    }
}
