package xDB.core;

/**
 * The sub-scorers of BooleanScorer, the one on the lowest node on top.
 */
final class PriorityQueue2 extends PriorityHeap<ScorerEntry> {
    @Override
    public boolean lessThan(ScorerEntry first, ScorerEntry second) {
        return first.nodeId < second.nodeId;
    }
}
