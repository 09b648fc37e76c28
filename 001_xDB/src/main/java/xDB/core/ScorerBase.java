package xDB.core;

import org.apache.lucene.search.Similarity;

/**
 * Base of the scorers that match several bindings at positions: the nodes where every binding
 * matches and score() finds at least one match. Each binding has a PostingPosition in the list
 * first..last (in binding order); queue orders them by position for the subclass. Positions read
 * from a binding are shifted back by its offset, so the terms of a phrase meet at one position.
 */
public abstract class ScorerBase {
    protected PostingPosition first;
    protected PostingPosition last;
    protected final EntryOrderQueue queue = new EntryOrderQueue();
    /** Whether score() looks for every match in a node rather than stopping at the first. */
    protected boolean useStructuralPositions;

    private final Binding2[] terms;
    private final long[] ids;
    private final boolean needsScore;
    private Similarity similarity;
    private boolean normalize = true;
    private long current;
    private float freq;
    private boolean pending;
    private boolean exhausted;

    public ScorerBase(Binding2[] terms, int[] offsets, int[] queryPositions, boolean needsScore, Similarity similarity) {
        this.terms = terms;
        this.ids = new long[terms.length];
        this.needsScore = needsScore;
        this.similarity = similarity;
        this.useStructuralPositions = needsScore;
        for (int i = 0; i < terms.length; i++) {
            PostingPosition pp = new PostingPosition(terms[i], offsets[i]);
            if (last == null)
                first = pp;
            else
                last.next = pp;
            last = pp;
        }
    }

    /** Counts the matches in the current node; 0 means the node does not match. */
    public abstract float score();

    /** Prepares the matching of a new node. */
    public abstract void resetState();

    public abstract float getScoreWeight();

    public abstract void copyPositions(int[] target);

    public abstract void copyOffsets(int[] target);

    public abstract int getPositionCount();

    /** Takes the postings out of the queue into the list first..last, in position order. */
    protected final void pqToList() {
        first = last = null;
        for (PostingPosition pp = (PostingPosition) queue.pop(); pp != null; pp = (PostingPosition) queue.pop()) {
            if (last == null)
                first = pp;
            else
                last.next = pp;
            last = pp;
            pp.next = null;
        }
    }

    /** Moves the first posting to the end of the list. */
    protected final void firstToLast() {
        last.next = first;
        last = first;
        first = first.next;
        last.next = null;
    }

    public boolean hasNextId() {
        if (pending)
            return true;
        long target = current + 1;
        while (!exhausted) {
            boolean aligned = false;
            while (!aligned) {
                aligned = true;
                for (int i = 0; i < terms.length; i++) {
                    while (ids[i] < target) {
                        if (!terms[i].hasNextId()) {
                            exhausted = true;
                            return false;
                        }
                        ids[i] = terms[i].nextId();
                    }
                    if (ids[i] > target) {
                        target = ids[i];
                        aligned = false;
                    }
                }
            }
            current = target;
            resetState();
            freq = score();
            if (freq > 0) {
                pending = true;
                return true;
            }
            target = current + 1;
        }
        return false;
    }

    public long nextId() {
        pending = false;
        return current;
    }

    public double getScore() {
        if (!needsScore)
            return 0;
        float weight = getScoreWeight();
        double score = similarity.tf(freq) * weight * similarity.lengthNorm(null, Math.max(getTextLength(), 1));
        if (normalize)
            score *= similarity.queryNorm(weight);
        return ScoreUtil.clampScore(score);
    }

    public float sumOfSquaredWeights() {
        return getScoreWeight();
    }

    public void setSimilarity(Similarity similarity) {
        this.similarity = similarity;
    }

    public void setNormalized(boolean normalize) {
        this.normalize = normalize;
    }

    public int getTextLength() {
        return terms[0].getTextLength();
    }

    public long getTotalFrequency() {
        return (long) freq;
    }

    public void getMatchPositions(int[] positions) {
        copyPositions(positions);
    }

    public void getMatchLengths(int[] lengths) {
        copyOffsets(lengths);
    }

    public int getMatchCount() {
        return getPositionCount();
    }

    /**
     * Whether a binding has another match in its node. A positional scorer hands its matches out
     * through loadNextPosition.
     */
    static boolean hasMorePositions(Binding2 binding) {
        return binding instanceof PositionalScorerBase ? ((PositionalScorerBase) binding).loadNextPosition()
                : binding.hasNextPosition();
    }
}
