/*
 * Resolves a mild-not query to a scorer that walks the search binding's nodes and loads the
 * excluded binding's matches at the same node. It drops each search match that shares a position
 * with one of them, and skips nodes where no match is left. The scorer keeps the surviving matches
 * of the current node in a list that nextPosition hands out, while the score and sizes come from
 * the search binding alone.
 */
package xDB.core;

import com.minetra.plugin.interfaces.MinetraFullTextQueryIf;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.search.Similarity;

/**
 * Mild not: the matches of the search query that share no position with a match of the not-in
 * query. A node matches when one such match is left.
 */
public final class PositionalNotQuery extends IndexedExpression {
    private final IndexedExpression search;
    private final IndexedExpression notIn;

    public PositionalNotQuery(IndexedExpression search, IndexedExpression notIn) {
        this.search = search;
        this.notIn = notIn;
    }

    @Override
    public IndexedExpression rewrite() {
        PositionalNotQuery query = new PositionalNotQuery(search.rewrite(), notIn.rewrite());
        QueryHelper.copySettings(query, this);
        return query;
    }

    @Override
    public int getIndexCount() {
        return search.getIndexCount() + notIn.getIndexCount();
    }

    @Override
    public Binding2 resolveIndex(IndexKey index) {
        // No search binding means no matches at all; without an excluded binding, the search
        // matches are returned unfiltered.
        Binding2 matches = search.resolveIndex(index);
        if (matches == null)
            return null;
        Binding2 excluded = notIn.resolveIndex(index);
        return excluded == null ? matches : new MildNotScorer(matches, excluded);
    }

    @Override
    public Scored createWeight(IndexKey index) {
        return createScorer(index);
    }

    @Override
    public void collectTerms(IndexKey index, Set<String> terms) {
        search.collectTerms(index, terms);
    }

    @Override
    public void bindContext(DynamicContext context) {
        search.bindContext(context);
    }

    @Override
    public boolean matchesNothing() {
        return false;
    }

    @Override
    public void setScoreCalculation(boolean calculate) {
        super.setScoreCalculation(calculate);
        search.setScoreCalculation(calculate);
        notIn.setScoreCalculation(calculate);
    }

    @Override
    public void setSimilarity(Similarity similarity) {
        super.setSimilarity(similarity);
        search.setSimilarity(similarity);
        notIn.setSimilarity(similarity);
    }

    @Override
    public MinetraFullTextQueryIf.Query toQuery() {
        List<QueryClause> clauses = new ArrayList<QueryClause>();
        clauses.add(new QueryClause(search, true, false));
        return QueryDescriptions.fromClauses(clauses);
    }

    @Override
    public MatchIterator createMatcher() {
        return MatchIterator.POSITIONAL;
    }

    private static final class MildNotScorer implements Binding2 {
        private final Binding2 matches;
        private final Binding2 excluded;
        private final PhrasePositions found;
        private final PhrasePositions excludedFound;
        /**
         * The last id read from excluded. It carries over between nodes, so excluded is only
         * walked forward, which relies on both bindings giving ids in ascending order.
         */
        private long excludedId;
        /** The matches left in the current node; the cursor is the one nextPosition gives next. */
        private final ListWithCursor kept = new ListWithCursor();
        private int[] current;
        private int[] currentLengths;
        /**
         * The id found by hasNextId and not yet taken by nextId; 0 means none is waiting, so
         * repeated hasNextId calls do not skip a node.
         */
        private long pending;

        MildNotScorer(Binding2 matches, Binding2 excluded) {
            this.matches = matches;
            this.excluded = excluded;
            found = new PhrasePositions(matches);
            excludedFound = new PhrasePositions(excluded);
        }

        public boolean hasNextId() {
            while (pending == 0 && matches.hasNextId()) {
                long id = matches.nextId();
                kept.clear();
                BitSet covered = new BitSet();
                // Catches excluded up to the current id; if it runs out below id or lands above
                // it, this node has nothing to exclude.
                while (excludedId < id && excluded.hasNextId())
                    excludedId = excluded.nextId();
                if (excludedId == id) {
                    excludedFound.load();
                    for (int m = 0; m < excludedFound.matches.size(); m++) {
                        int[] positions = excludedFound.matches.positionsAt(m);
                        int[] lengths = excludedFound.matches.lengthsAt(m);
                        // Marks the half-open range [position, position + length) of each excluded
                        // unit; for example, a unit at 4 of length 2 covers 4 and 5.
                        for (int i = 0; i < positions.length; i++)
                            covered.set(positions[i], positions[i] + lengths[i]);
                    }
                }
                found.load();
                for (int m = 0; m < found.matches.size(); m++) {
                    int[] positions = found.matches.positionsAt(m);
                    int[] lengths = found.matches.lengthsAt(m);
                    boolean free = true;
                    // A search match survives only if none of its units touches a covered
                    // position: with 4 and 5 covered, a unit at 5 drops the match, while one at 6
                    // leaves it.
                    for (int i = 0; i < positions.length; i++)
                        free &= covered.get(positions[i], positions[i] + lengths[i]).isEmpty();
                    if (free)
                        kept.add(positions, lengths);
                }
                // Nodes where every match was excluded are skipped, and the loop reads the next
                // search id.
                if (kept.size() > 0)
                    pending = id;
            }
            return pending != 0;
        }

        public long nextId() {
            long id = pending;
            pending = 0;
            return id;
        }

        public double getScore() {
            // Score, size and text length all come from the search binding; the exclusion changes
            // which nodes and matches are reported, not the score.
            return matches.getScore();
        }

        public float sumOfSquaredWeights() {
            return matches.sumOfSquaredWeights();
        }

        public void setSimilarity(Similarity similarity) {
            matches.setSimilarity(similarity);
        }

        public void setNormalized(boolean normalize) {
            matches.setNormalized(normalize);
        }

        public int getTextLength() {
            return matches.getTextLength();
        }

        public boolean hasNextPosition() {
            return kept.cursor < kept.size();
        }

        /**
         * Moves to the next kept match and returns the position of its first unit. The getMatch
         * methods below read the match chosen here, so they must follow a nextPosition call.
         */
        public int nextPosition() {
            current = kept.positionsAt(kept.cursor);
            currentLengths = kept.lengthsAt(kept.cursor++);
            return current[0];
        }

        public int getSize() {
            return matches.getSize();
        }

        public long getTotalFrequency() {
            return kept.size();
        }

        public void getMatchPositions(int[] positions) {
            // The caller's array must hold at least getMatchCount entries.
            System.arraycopy(current, 0, positions, 0, current.length);
        }

        public void getMatchLengths(int[] lengths) {
            System.arraycopy(currentLengths, 0, lengths, 0, currentLengths.length);
        }

        public int getMatchCount() {
            return current.length;
        }

        public int getMatchLength() {
            // The span runs from the first unit to the end of the furthest one: positions {3, 7}
            // with lengths {1, 2} end at 9, giving 9 - 3 = 6.
            int end = 0;
            for (int i = 0; i < current.length; i++)
                end = Math.max(end, current[i] + currentLengths[i]);
            return end - current[0];
        }
    }
}
