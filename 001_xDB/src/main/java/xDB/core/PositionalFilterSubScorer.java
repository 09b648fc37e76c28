/*
 * Pairs every match of the first iterator with every match of the second. A pair is kept when it
 * passes each flat filter and then the subclass's matchPair, and is reported as one match whose
 * units are both sides' units merged by position. Both iterators are drained into lists on the
 * first nextMatch call, and the two list cursors carry the walk from one call to the next.
 */
package xDB.core;

/**
 * Joins the matches of two positions iterators: each pair that the flat filters and matchPair
 * accept is one match, its units merged in position order.
 */
public abstract class PositionalFilterSubScorer implements PositionsIterator {
    private final PositionsIterator it1;
    private final PositionsIterator it2;
    private final PositionalFilters.PositionalFilter[] flatFilters;
    private final boolean ownPosFilter;
    private ListWithCursor left;
    private ListWithCursor right;
    /** The units of the pair being matched, filled by collectPositions. */
    protected int[] positionBuffer;
    protected int[] lengthBuffer;

    public PositionalFilterSubScorer(PositionsIterator it1, PositionsIterator it2, PositionalFilters.PositionalFilter[] flatFilters,
            boolean isOwnPosFilter) {
        this.it1 = it1;
        this.it2 = it2;
        this.flatFilters = flatFilters;
        this.ownPosFilter = isOwnPosFilter;
    }

    public abstract boolean matchPair(ListWithCursor left, ListWithCursor right);

    /**
     * Walks the pairs left-major: the right cursor runs through the whole right list for each left
     * match, then resets to -1 while the left cursor moves on. With an empty right list, every
     * left step ends at once and the call returns false.
     */
    public boolean nextMatch() {
        if (left == null) {
            left = collect(it1);
            right = collect(it2);
            right.cursor = -1;
        }
        while (left.cursor < left.size()) {
            if (++right.cursor >= right.size()) {
                right.cursor = -1;
                left.cursor++;
                continue;
            }
            // Fresh buffers are made for each candidate pair, so arrays handed out for an earlier
            // match are not overwritten.
            positionBuffer = new int[left.currentPositions().length + right.currentPositions().length];
            lengthBuffer = new int[positionBuffer.length];
            if (acceptedByFilters() && matchPair(left, right)) {
                collectPositions(left, right, positionBuffer, lengthBuffer);
                return true;
            }
        }
        return false;
    }

    private boolean acceptedByFilters() {
        for (PositionalFilters.PositionalFilter filter : flatFilters)
            if (!filter.matches(left, right))
                return false;
        return true;
    }

    private static ListWithCursor collect(PositionsIterator it) {
        ListWithCursor list = new ListWithCursor();
        // Clones each match so the stored list keeps its own arrays, whatever the iterator later
        // does with the arrays it hands out.
        while (it.nextMatch())
            list.add(it.getMatchPositions().clone(), it.getMatchUnitLengths().clone());
        return list;
    }

    /** Merges the units of the two current matches into poses and lens, in position order. */
    public static void collectPositions(ListWithCursor left, ListWithCursor right, int[] poses, int[] lens) {
        int[] lp = left.currentPositions(), ll = left.currentLengths();
        int[] rp = right.currentPositions(), rl = right.currentLengths();
        int i = 0, j = 0, k = 0;
        while (i < lp.length || j < rp.length) {
            // Ties go to the left side: left {2, 7} and right {5, 7} merge to {2, 5, 7, 7}, with
            // the left 7 first.
            if (j == rp.length || i < lp.length && lp[i] <= rp[j]) {
                poses[k] = lp[i];
                lens[k++] = ll[i++];
            } else {
                poses[k] = rp[j];
                lens[k++] = rl[j++];
            }
        }
    }

    public int[] getMatchPositions() {
        return positionBuffer;
    }

    public int[] getMatchUnitLengths() {
        return lengthBuffer;
    }

    public boolean isOwnPosFilter() {
        return ownPosFilter;
    }
}
