package xDB.core;

import com.minetra.plugin.interfaces.MinetraFullTextQueryIf;

/**
 * Query descriptions for index plugins, under the name FuzzyTermQuery uses (see QueryFactory).
 */
public final class FullTextQueryFactory {
    private FullTextQueryFactory() {
    }

    public static MinetraFullTextQueryIf.Query termQuery(String term, boolean fuzzy) {
        return QueryFactory.createTermQuery(term, fuzzy);
    }
}
