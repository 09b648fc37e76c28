/*
 * Links a BooleanScorer sub-scorer into a chain through nextEntry and keeps the node it currently
 * stands on.
 */
package xDB.core;

/**
 * A sub-scorer of BooleanScorer with the node it stands on (Long.MAX_VALUE once exhausted).
 */
final class ScorerEntry {
    private final Result2 scorer;
    private final boolean prohibited;
    final ScorerEntry nextEntry;
    final int mask;
    long nodeId;

    ScorerEntry(Result2 scorer, boolean prohibited, ScorerEntry nextEntry, int mask) {
        this.scorer = scorer;
        this.prohibited = prohibited;
        this.nextEntry = nextEntry;
        this.mask = mask;
    }

    /**
     * The Long.MAX_VALUE sentinel sorts an exhausted entry below every live one in ScorerQueue.
     */
    void next() {
        nodeId = scorer.hasNextId() ? scorer.nextId() : Long.MAX_VALUE;
    }

    boolean isProhibited() {
        return prohibited;
    }

    double getScore() {
        return scorer.getScore();
    }

    float sumOfSquaredWeights() {
        return scorer.sumOfSquaredWeights();
    }
}
