/*
 * Turns the string values of an expression into a full-text query. It evaluates the expression and
 * merges its own options with the caller's options. Each value becomes one term, escaped when the
 * wildcard option is 0. FullTextUtil.createQuery then builds the query from the term list with the
 * any/all and positional settings.
 */
package xDB.core;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;

public final class FullTextSearchExpression
    extends FTSelection
{
    private final Argument expression;
    private final FTOptions options;

    public FullTextSearchExpression(Argument e, FTOptions options)
    {
        expression = e;
        this.options = options;
    }

    @Override
    public FullTextQuery buildQuery(DynamicContext context, Analyzer analyzer, FTOptions options)
    {
        ItemSequence result = expression.evaluate(context, false);
        FTOptions finalXqftOptions = FTOptions.merge(this.options, options, context);
        // Records whether this expression's own options set positional filters, as opposed to
        // filters that arrive only through the merge.
        boolean isOwnPosFilter = this.options.getPositionalFilters() != null;
        int wildcardOptionValue = finalXqftOptions.getWildcardOption();
        int anyAllOption = finalXqftOptions.getAnyAllOption();
        FTOptions.PositionalFiltersOption posFilters = finalXqftOptions.getPositionalFilters();
        List<String> queries = new ArrayList<String>();
        Item v;
        while ((v = result.nextValue()) != null)
        {
            String termImage = v.asString();
            // When the merged wildcard option equals 0, each term passes through
            // FullTextUtil.escapeWildcards before it is kept.
            if (wildcardOptionValue == 0)
            {
                termImage = FullTextUtil.escapeWildcards(termImage);
            }
            // Terms keep evaluation order, one per item; an empty sequence hands an empty list to
            // createQuery.
            queries.add(termImage);
        }
        return FullTextUtil.createQuery(analyzer, queries, anyAllOption, posFilters, isOwnPosFilter);
    }

    @Override
    public boolean isOrdered()
    {
        // Reads this expression's own options, not the merged ones built in buildQuery.
        return options.isOrderedOption();
    }

    @Override
    public String toString()
    {
        return expression.toString();
    }
}
