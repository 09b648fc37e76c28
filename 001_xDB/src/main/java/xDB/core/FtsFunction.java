package xDB.core;

import java.util.Collections;

/**
 * minetra:fts($items, $query[, $options]): true when the text of one of the items matches the
 * full-text query string (QueryBuilder syntax), analyzed with the analyzer the query option
 * minetra:fts-analyzer-class names; words without an operator are joined by the option
 * minetra:fts-implicit-conjunction ("OR" by default).
 */
public final class FtsFunction implements FunctionDefinition {

    public boolean acceptsArgCount(int argc) {
        return argc == 2 || argc == 3;
    }

    public ItemSequence call(ExpressionInfo info, DynamicContext context, boolean ordered, Argument[] args) {
        Item query = args[1].evaluate(context, false).first();
        String options = null;
        if (args.length > 2) {
            Item value = args[2].evaluate(context, false).first();
            options = value == null ? null : value.asString();
        }
        String analyzer = info.getOptions().getOption(context, QueryOptions.Setting.FTS_ANALYZER_CLASS);
        String conjunction = info.getOptions().getOption(context, QueryOptions.Setting.FTS_IMPLICIT_CONJUNCTION);
        boolean found = false;
        if (query != null) {
            ItemSequence items = args[0].evaluate(context, false);
            for (Item item = items.nextValue(); item != null && !found; item = items.nextValue())
                found = TextMatcher.matches(item, query, analyzer, conjunction, options, context);
        }
        return new ValueSequence(info, context, Collections.singletonList(BooleanItem.valueOf(found)));
    }

    public SequenceType getStaticType() {
        return SequenceType.BOOLEAN;
    }
}
