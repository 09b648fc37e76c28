/*
 * Scores positional matches whose consecutive matched units must lie a given distance apart.
 * createScorer turns the linked positions lists into a left-nested chain: the first list becomes a
 * plain wrapper, and each further list is joined to the chain so far by a DistanceSubScorer. Both
 * kinds of node rely on the static checkDistances, which tests every gap against the range and
 * also reports the average gap.
 */
package xDB.core;

import org.apache.lucene.search.Similarity;

/**
 * Scorer implementation for the distance positional filter.
 *
 */
public class DistanceQueryScorer extends PositionalScorer {
    /**
     * Inclusive minimum (first) and maximum (second) gap, handed unchanged to every wrapper and
     * sub-scorer in the chain.
     */
    private Pair<Integer, Integer> distanceRange;

    private static final class DistancePositionsIteratorWrapper extends PositionsIteratorWrapper {
        private Pair<Integer, Integer> distanceRange;
        private int matchedDistance;

        public DistancePositionsIteratorWrapper(final PhrasePositions pp, Pair<Integer, Integer> distance, final PositionalFilters.PositionalFilter[] flatFilters, final boolean isOwnPosFilter) {
            super(pp, flatFilters, isOwnPosFilter);
            this.distanceRange = distance;
        }

        @Override
        public boolean matchesPositions() {
            int[] matchPositionsInternal = getMatchPositions();
            int[] matchUnitsLensInternal = getMatchUnitLengths();

            final Pair<Boolean, Integer> pair = DistanceSubScorer.checkDistances(matchPositionsInternal, matchUnitsLensInternal, isOwnPosFilter(), this.distanceRange);
            return pair.first.booleanValue();
        }

        public int getDistance() {
            return this.matchedDistance;
        }
    }

    public DistanceQueryScorer(final Binding2[] tps, final int[] offsets, final int[] queryPositions, final PositionalFilters.PositionalFilter[] flatFilters, final boolean isOwnPosFilter, Pair<Integer, Integer> distance, final boolean needsScore, final Similarity similarity) {
        super(tps, offsets, queryPositions, flatFilters, isOwnPosFilter, needsScore, similarity);
        this.distanceRange = distance;
    }

    /**
     * Chains one positions iterator per positions list into nested sub-scorers.
     *
     * @return the outermost scorer, or null if there are no positions lists
     */
    @Override
    public PositionsIterator createScorer() {
        PositionsIterator scorer = null;
        for (PhrasePositions pp = firstPositions; pp != null; pp = pp.next) {
            final boolean isLast = pp.next == null;
            // A wrapper gets the own-filter flag only when it is the single list, because
            // otherwise the outermost sub-scorer applies the check.
            final boolean firstAndLast = (pp == firstPositions) && isLast;
            final PositionsIterator newIt = new DistancePositionsIteratorWrapper(pp, distanceRange, getFlatFilters(), firstAndLast ? isOwnPosFilter() : false);
            if (scorer == null) {
                scorer = newIt;
            } else {
                // For lists A, B and C the chain is Sub(Sub(A, B), C), and only the sub-scorer
                // that adds the last list does the distance check.
                scorer = new DistanceSubScorer(scorer, newIt, distanceRange, getFlatFilters(), isLast ? isOwnPosFilter() : false);
            }
        }
        return scorer;
    }

    static final class DistanceSubScorer extends PositionalFilterSubScorer {
        private Pair<Integer, Integer> distanceRange;
        private int matchedDistance;

        public DistanceSubScorer(final PositionsIterator it1, final PositionsIterator it2, Pair<Integer, Integer> distance, PositionalFilters.PositionalFilter[] flatFilters, final boolean isOwnPosFilter) {
            super(it1, it2, flatFilters, isOwnPosFilter);
            this.distanceRange = distance;
        }

        @Override
        public boolean matchPair(ListWithCursor left, ListWithCursor right) {
            Pair<Boolean, Integer> pair = matchPairWithDistance(left, right, distanceRange, isOwnPosFilter(), positionBuffer,  lengthBuffer);
            this.matchedDistance = pair.second.intValue();
            return pair.first.booleanValue();
        }

        public static Pair<Boolean, Integer> matchPairWithDistance(final ListWithCursor left, final ListWithCursor right, Pair<Integer, Integer> distance, final boolean isOwnPosFilter, final int[] poses, final int[] lens) {
            // The shared position and length buffers are filled from both cursors before the gaps
            // are measured.
            collectPositions(left, right, poses, lens);
            return checkDistances(poses, lens, isOwnPosFilter, distance);
        }

        public static Pair<Boolean, Integer> checkDistances(final int[] poses, final int[] lens, final boolean isOwnPosFilter, Pair<Integer, Integer> distance) {

            // Without the own-filter flag every tuple is accepted and the distance is reported as
            // 0.
            if (isOwnPosFilter) {
                int sumD = 0;
                for (int i = 0; i < poses.length-1; i++) {
                    int startPosM2 = poses[i+1];
                    int endPosM1 = poses[i] + lens[i] - 1;
                    // Worked example: a unit at 3 with length 2 ends at 4, and the next unit
                    // starts at 7, so d = 7 - 4 - 1 = 2 positions lie between them.
                    int d = startPosM2 - endPosM1 - 1;
                    sumD += d;
                    final boolean match = d >= distance.first.intValue() && d <= distance.second.intValue();
                    if (!match) return new Pair<>(Boolean.FALSE, 0);
                }
                // The average is truncated: gaps 2 and 3 give 2. With a single position the loop
                // does not run, and 0 / 0.0 is NaN, which the int cast turns into 0.
                int d = (int) (sumD / (poses.length-1.0));
                return new Pair<>(Boolean.TRUE, d);
            }
            return new Pair<>(Boolean.TRUE, 0);
        }

        public int getDistance() {
            return this.matchedDistance;
        }
    }
}
