package xDB.core;

import org.apache.lucene.search.Similarity;

/**
 * A scorer of several bindings whose matches in a node must stand in a positional relation: a
 * node matches when the PositionsIterator of createScorer finds a match. All matches of a node are
 * found by score() and handed out through the positional cache.
 */
public abstract class PositionalScorer extends PositionalScorerBase {
    protected final PhrasePositions firstPositions;
    private final PositionalFilters.PositionalFilter[] flatFilters;
    private final boolean ownPosFilter;

    public PositionalScorer(Binding2[] tps, int[] offsets, int[] queryPositions, PositionalFilters.PositionalFilter[] flatFilters,
            boolean isOwnPosFilter, boolean needsScore, Similarity similarity) {
        super(tps, offsets, queryPositions, needsScore, similarity);
        this.flatFilters = flatFilters;
        this.ownPosFilter = isOwnPosFilter;
        PhrasePositions head = null;
        for (int i = tps.length - 1; i >= 0; i--) {
            PhrasePositions pp = new PhrasePositions(tps[i]);
            pp.next = head;
            head = pp;
        }
        firstPositions = head;
    }

    public abstract PositionsIterator createScorer();

    public PositionalFilters.PositionalFilter[] getFlatFilters() {
        return flatFilters;
    }

    public boolean isOwnPosFilter() {
        return ownPosFilter;
    }

    @Override
    public float score() {
        for (PhrasePositions pp = firstPositions; pp != null; pp = pp.next)
            pp.load();
        PositionsIterator matches = createScorer();
        int freq = 0;
        while (matches != null && matches.nextMatch()) {
            int[] positions = matches.getMatchPositions();
            int[] lengths = matches.getMatchUnitLengths();
            int end = 0;
            for (int i = 0; i < positions.length; i++)
                end = Math.max(end, positions[i] + lengths[i]);
            positionalInfoCache.enqueue(positions, lengths, end - positions[0]);
            freq++;
        }
        return freq;
    }

    @Override
    public void resetState() {
        positionalInfoCache.clear();
    }

    @Override
    public float getScoreWeight() {
        return PhraseMatcher.sumSquaredWeights(first);
    }

    /** Every match comes from the cache filled by score(). */
    @Override
    public boolean hasNextPosition() {
        return false;
    }

    @Override
    public int getNextPosition() {
        return -1;
    }

    @Override
    public int getDefaultMatchLength() {
        return 0;
    }

    @Override
    public int getDefaultPositionCount() {
        return 0;
    }

    @Override
    public void fillPositions(int[] output) {
    }

    @Override
    public void fillOffsets(int[] output) {
    }
}
