package xDB.core;

/**
 * The matches of one binding as a PositionsIterator; matchesPositions may reject some. The flat
 * filters apply to pairs of matches only (PositionalFilterSubScorer).
 */
public class PositionsIteratorWrapper implements PositionsIterator {
    private final PhrasePositions positions;
    private final boolean ownPosFilter;
    private int cursor = -1;

    public PositionsIteratorWrapper(PhrasePositions pp, PositionalFilters.PositionalFilter[] flatFilters, boolean isOwnPosFilter) {
        this.positions = pp;
        this.ownPosFilter = isOwnPosFilter;
    }

    public boolean nextMatch() {
        while (++cursor < positions.matches.size()) {
            if (matchesPositions())
                return true;
        }
        return false;
    }

    public boolean matchesPositions() {
        return true;
    }

    public int[] getMatchPositions() {
        return positions.matches.positionsAt(cursor);
    }

    public int[] getMatchUnitLengths() {
        return positions.matches.lengthsAt(cursor);
    }

    public boolean isOwnPosFilter() {
        return ownPosFilter;
    }
}
