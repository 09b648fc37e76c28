/*
 * Full-text query for a single term. It looks the term up in an index to get a scored iterator
 * with this query's similarity, and reports the term to term collection and to the dynamic
 * context. It converts to a plain term query. rewrite returns a copy whose term has a leading null
 * character, which toString strips for display.
 */
package xDB.core;

import com.minetra.plugin.interfaces.MinetraFullTextQueryIf;

import java.util.Set;

public final class TermQuery extends IndexedExpression {
    private final String term;

    public TermQuery(String t) {
        term = t;
    }

    @Override
    public IndexedExpression rewrite() {
        TermQuery query = new TermQuery('\0' + term);
        // Carries this query's settings over to the prefixed copy.
        QueryHelper.copySettings(query, this);
        return query;
    }

    @Override
    public Scored createWeight(IndexKey index) {
        TermIterator iter = resolveIndex(index);
        // No iterator for the term means no weight, and null is passed back to the caller.
        if (iter == null) return null;
        iter.setSimilarity(getSimilarity());
        return iter;
    }

    @Override
    public TermIterator resolveIndex(IndexKey index) {
        return index.getTermIterator(term);
    }

    @Override
    public void collectTerms(IndexKey index, Set<String> terms) {
        terms.add(term);
    }

    @Override
    public void bindContext(DynamicContext context) {
        context.addTerm(term);
    }

    @Override
    public boolean matchesNothing() {
        return false;
    }

    @Override
    public int hashCode() {
        // Hashing on the term alone stays consistent with equals, which also requires the same
        // term. Queries that differ only in score setting or similarity class share a hash but are
        // not equal.
        return term.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof TermQuery))
            return false;

        TermQuery q2 = (TermQuery)obj;

        if (isScoreCalculated() != q2.isScoreCalculated())
            return false;

        if (getSimilarity().getClass() != q2.getSimilarity().getClass())
            return false;

        TermQuery other = (TermQuery)obj;

        return term.equals(other.term);
    }

    @Override
    public MinetraFullTextQueryIf.Query toQuery() {
        return QueryFactory.createTermQuery(term, false);
    }

    @Override
    public String toString() {
        return "(TermQuery: " + QueryHelper.stripNullPrefix(term) + ")";
    }

    @Override
    public int getIndexCount() {
        return 1;
    }

    @Override
    public MatchIterator createMatcher() {
        return MatchIterator.TERM;
    }
}
