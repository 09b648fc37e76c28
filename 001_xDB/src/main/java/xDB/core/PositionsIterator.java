package xDB.core;

/**
 * The matches of a part of a positional query in the current node; each match is a set of units
 * (positions with lengths) in ascending position order.
 */
public interface PositionsIterator {

    /** Moves to the next match; false when there is none. */
    boolean nextMatch();

    int[] getMatchPositions();

    int[] getMatchUnitLengths();
}
