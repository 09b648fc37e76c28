package xDB.core;

import com.minetra.error.xquery.MinetraXQueryErrorException;

/**
 * The match options and positional filters written on a full-text selection. An option that is
 * not written is taken from the enclosing selection (merge); the distance bounds are expressions,
 * evaluated when the options are merged.
 */
public final class FTOptions {
    /** The any/all options of the words: any, any word, all, all words, phrase. */
    public static final int ANY = 0, ANY_WORD = 1, ALL = 2, ALL_WORDS = 3, PHRASE = 4;

    private int anyAll = -1;
    private int wildcards = -1;
    private PositionalFiltersOption positionalFilters;

    public static FTOptions defaultOptions() {
        FTOptions options = new FTOptions();
        options.anyAll = ANY;
        options.wildcards = 0;
        return options;
    }

    /** The options written on a selection: -1 for an option not written, null for no filters. */
    public static FTOptions create(int anyAll, int wildcards, PositionalFiltersOption positionalFilters) {
        FTOptions options = new FTOptions();
        options.anyAll = anyAll;
        options.wildcards = wildcards;
        options.positionalFilters = positionalFilters;
        return options;
    }

    /**
     * The options of a selection in force: its own where written, else the enclosing ones, else
     * the defaults; the distance bounds evaluated.
     */
    public static FTOptions merge(FTOptions own, FTOptions inherited, DynamicContext context) {
        FTOptions merged = defaultOptions();
        for (FTOptions options : new FTOptions[] { inherited, own }) {
            if (options == null)
                continue;
            if (options.anyAll >= 0)
                merged.anyAll = options.anyAll;
            if (options.wildcards >= 0)
                merged.wildcards = options.wildcards;
            if (options.positionalFilters != null)
                merged.positionalFilters = options.positionalFilters.evaluate(context);
        }
        return merged;
    }

    public int getAnyAllOption() {
        return anyAll;
    }

    /** 1 with "using wildcards", else 0. */
    public int getWildcardOption() {
        return wildcards;
    }

    public PositionalFiltersOption getPositionalFilters() {
        return positionalFilters;
    }

    public boolean isOrderedOption() {
        return positionalFilters != null && positionalFilters.isOrdered();
    }

    /**
     * "ordered" and "distance ... words": the distance between neighbouring matched units (the
     * positions strictly between them) lies within [from, to].
     */
    public static final class PositionalFiltersOption {
        private final boolean ordered;
        private final Argument from;
        private final Argument to;
        private Pair<Integer, Integer> distance;

        /** from and to null without a distance filter; to null for "at least". */
        public PositionalFiltersOption(boolean ordered, Argument from, Argument to) {
            this.ordered = ordered;
            this.from = from;
            this.to = to;
        }

        PositionalFiltersOption evaluate(DynamicContext context) {
            PositionalFiltersOption evaluated = new PositionalFiltersOption(ordered, from, to);
            if (from != null)
                evaluated.distance = new Pair<Integer, Integer>(bound(from, context), to == null ? Integer.MAX_VALUE
                        : bound(to, context));
            return evaluated;
        }

        private static int bound(Argument expression, DynamicContext context) {
            Item value = expression.evaluate(context, false).first();
            if (value == null)
                throw new MinetraXQueryErrorException(expression.getInfo(), "XPTY0004", "A distance needs an integer");
            return value.asInt();
        }

        public boolean isOrdered() {
            return ordered;
        }

        /** The evaluated distance range, null without a distance filter. */
        public Pair<Integer, Integer> getDistance() {
            return distance;
        }
    }
}
