/*
 * Holds a phrase as sub-expressions plus the offsets that place each one relative to the first.
 * Rewriting, context binding, term collection and the score-calculation flag are all passed to
 * every part. resolveIndex binds each part to the given index and wraps the bindings in a
 * PhraseMatcher, which checks the distances. Weights come from createScorer, and plugins receive
 * the parts as required clauses.
 */
package xDB.core;

import com.minetra.plugin.interfaces.MinetraFullTextQueryIf;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Terms at fixed distances from one another: part i stands offsets[i] positions after the first
 * part's position. Matched by PhraseMatcher.
 */
public final class PhraseQuery extends IndexedExpression {
    private final IndexedExpression[] parts;
    private final int[] offsets;

    public PhraseQuery(IndexedExpression[] parts, int[] offsets) {
        this.parts = parts;
        this.offsets = offsets;
    }

    @Override
    public IndexedExpression rewrite() {
        IndexedExpression[] rewritten = new IndexedExpression[parts.length];
        for (int i = 0; i < parts.length; i++)
            rewritten[i] = parts[i].rewrite();
        // The rewritten query reuses the same offsets array, because rewriting parts does not
        // change how they are spaced.
        PhraseQuery query = new PhraseQuery(rewritten, offsets);
        QueryHelper.copySettings(query, this);
        return query;
    }

    @Override
    public int getIndexCount() {
        return parts.length;
    }

    @Override
    public Binding2 resolveIndex(IndexKey index) {
        Binding2[] bindings = new Binding2[parts.length];
        int[] queryPositions = new int[parts.length];
        // Every part must resolve in this index. For example, with three parts where part 1 gives
        // null, the method returns null before part 2 is tried, since the phrase cannot match.
        for (int i = 0; i < parts.length; i++) {
            bindings[i] = parts[i].resolveIndex(index);
            if (bindings[i] == null)
                return null;
            bindings[i].setSimilarity(getSimilarity());
            // Query positions are just the part indexes 0..n-1, so binding i is paired with
            // offsets[i].
            queryPositions[i] = i;
        }
        return new PhraseMatcher(bindings, offsets, queryPositions, isScoreCalculated(), getSimilarity());
    }

    @Override
    public Scored createWeight(IndexKey index) {
        return createScorer(index);
    }

    @Override
    public void collectTerms(IndexKey index, Set<String> terms) {
        for (IndexedExpression part : parts)
            part.collectTerms(index, terms);
    }

    @Override
    public void bindContext(DynamicContext context) {
        for (IndexedExpression part : parts)
            part.bindContext(context);
    }

    @Override
    public boolean matchesNothing() {
        return false;
    }

    @Override
    public void setScoreCalculation(boolean calculate) {
        super.setScoreCalculation(calculate);
        // Each part gets the same flag, so the bindings that resolveIndex later makes from the
        // parts follow this query's setting.
        for (IndexedExpression part : parts)
            part.setScoreCalculation(calculate);
    }

    /** Plugins get the parts as required clauses. */
    @Override
    public MinetraFullTextQueryIf.Query toQuery() {
        List<QueryClause> clauses = new ArrayList<QueryClause>();
        for (IndexedExpression part : parts)
            clauses.add(new QueryClause(part, true, false));
        return QueryDescriptions.fromClauses(clauses);
    }

    @Override
    public MatchIterator createMatcher() {
        return MatchIterator.PHRASE;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(PhraseQuery:");
        for (IndexedExpression part : parts)
            text.append(' ').append(part);
        return text.append(')').toString();
    }
}
