package xDB.core;

/**
 * The sub-scorers of BooleanScorer, the one on the lowest node on top.
 */
final class ScorerQueue extends PriorityHeap<ScorerEntry> {
    @Override
    public boolean lessThan(ScorerEntry first, ScorerEntry second) {
        return first.nodeId < second.nodeId;
    }
}
