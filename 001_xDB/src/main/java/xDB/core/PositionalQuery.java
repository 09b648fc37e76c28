/*
 * Resolves each unit against the index and hands the bindings, together with the order and
 * distance filters, to a DistanceQueryScorer. Rewriting, term collection, context binding and
 * score settings are passed on to every unit.
 */
package xDB.core;

import com.minetra.plugin.interfaces.MinetraFullTextQueryIf;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Units that must all match in a node, with positional filters between their matches: the
 * distance range and the order. Matched by DistanceQueryScorer.
 */
public final class PositionalQuery extends IndexedExpression {
    private final IndexedExpression[] units;
    private final FTOptions.PositionalFiltersOption filters;
    private final boolean ownPosFilter;

    public PositionalQuery(IndexedExpression[] units, FTOptions.PositionalFiltersOption filters, boolean isOwnPosFilter) {
        this.units = units;
        this.filters = filters;
        this.ownPosFilter = isOwnPosFilter;
    }

    @Override
    public IndexedExpression rewrite() {
        IndexedExpression[] rewritten = new IndexedExpression[units.length];
        for (int i = 0; i < units.length; i++)
            rewritten[i] = units[i].rewrite();
        PositionalQuery query = new PositionalQuery(rewritten, filters, ownPosFilter);
        // The rewritten query keeps the same filters and flag, and copySettings carries over this
        // query's settings.
        QueryHelper.copySettings(query, this);
        return query;
    }

    @Override
    public int getIndexCount() {
        return units.length;
    }

    @Override
    public Binding2 resolveIndex(IndexKey index) {
        Binding2[] bindings = new Binding2[units.length];
        // All offsets stay 0, and each binding's query position is its unit index.
        int[] offsets = new int[units.length];
        int[] queryPositions = new int[units.length];
        for (int i = 0; i < units.length; i++) {
            bindings[i] = units[i].resolveIndex(index);
            // A unit with no binding makes the whole query resolve to null, since every unit must
            // match in the node.
            if (bindings[i] == null)
                return null;
            bindings[i].setSimilarity(getSimilarity());
            queryPositions[i] = i;
        }
        // The ordered option becomes the ORDERED flat filter, which joins two matches only when
        // every right position comes after every left position; without it, no flat filter
        // applies.
        PositionalFilters.PositionalFilter[] flatFilters = filters.isOrdered()
                ? new PositionalFilters.PositionalFilter[] { PositionalFilters.ORDERED }
                : new PositionalFilters.PositionalFilter[0];
        Pair<Integer, Integer> distance = filters.getDistance();
        // Without a distance option, the scorer gets the range 0 to Integer.MAX_VALUE, and
        // ownPosFilter is passed as true only when a distance is set.
        return new DistanceQueryScorer(bindings, offsets, queryPositions, flatFilters, ownPosFilter && distance != null,
                distance != null ? distance : new Pair<Integer, Integer>(0, Integer.MAX_VALUE), isScoreCalculated(), getSimilarity());
    }

    @Override
    public Scored createWeight(IndexKey index) {
        return createScorer(index);
    }

    @Override
    public void collectTerms(IndexKey index, Set<String> terms) {
        for (IndexedExpression unit : units)
            unit.collectTerms(index, terms);
    }

    @Override
    public void bindContext(DynamicContext context) {
        for (IndexedExpression unit : units)
            unit.bindContext(context);
    }

    @Override
    public boolean matchesNothing() {
        return false;
    }

    @Override
    public void setScoreCalculation(boolean calculate) {
        super.setScoreCalculation(calculate);
        for (IndexedExpression unit : units)
            unit.setScoreCalculation(calculate);
    }

    @Override
    public MinetraFullTextQueryIf.Query toQuery() {
        // Describes the query by one clause per unit; the positional filters add no clause.
        List<QueryClause> clauses = new ArrayList<QueryClause>();
        for (IndexedExpression unit : units)
            clauses.add(new QueryClause(unit, true, false));
        return QueryDescriptions.fromClauses(clauses);
    }

    @Override
    public MatchIterator createMatcher() {
        return MatchIterator.POSITIONAL;
    }
}
