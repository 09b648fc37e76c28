package xDB.core;

import org.apache.lucene.analysis.Analyzer;

/**
 * "source contains text selection" (XQuery Full Text): true when the text of an item of the
 * source matches the selection's full-text query, analyzed with the analyzer the query option
 * minetra:fts-analyzer-class names (MinetraStandardAnalyzer by default).
 */
public final class FTContainsExpression extends BooleanExpression {
    private final Argument source;
    private final FTSelection selection;

    public FTContainsExpression(ExpressionInfo info, Argument source, FTSelection selection) {
        super(info);
        this.source = source;
        this.selection = selection;
    }

    public Argument getSource() {
        return source;
    }

    public FTSelection getSelection() {
        return selection;
    }

    @Override
    public boolean evaluateBoolean(DynamicContext context) {
        Analyzer analyzer = FtsSupport.createAnalyzer(null, info.getOptions().getOption(context, QueryOptions.Setting.FTS_ANALYZER_CLASS),
                null, context.getConfig());
        FullTextQuery query = selection.toQuery(context, analyzer, FTOptions.defaultOptions());
        query.bindContext(context);
        boolean found = false;
        ItemSequence items = source.evaluate(context, false);
        for (Item item = items.nextValue(); item != null && !found; item = items.nextValue())
            found = LuceneScorer.scoreQuery(item, query, analyzer) != -1.0;
        return found;
    }
}
