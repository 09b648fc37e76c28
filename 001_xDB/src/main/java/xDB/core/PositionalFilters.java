package xDB.core;

/**
 * The positional filters that a positional scorer applies to every pair it joins.
 */
public final class PositionalFilters {
    private PositionalFilters() {
    }

    public abstract static class PositionalFilter {
        /** Whether the current matches of the two sides may join. */
        public abstract boolean matches(ListWithCursor left, ListWithCursor right);
    }

    /** "ordered": the left side's match comes before the right side's. */
    public static final PositionalFilter ORDERED = new PositionalFilter() {
        @Override
        public boolean matches(ListWithCursor left, ListWithCursor right) {
            int end = Integer.MIN_VALUE;
            for (int position : left.currentPositions())
                end = Math.max(end, position);
            for (int position : right.currentPositions())
                if (position <= end)
                    return false;
            return true;
        }
    };
}
