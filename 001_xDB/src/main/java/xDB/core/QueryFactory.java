/*
 * Builds full-text term descriptions for index plugins, exact or fuzzy.
 */
package xDB.core;

import com.minetra.plugin.interfaces.MinetraFullTextQueryIf;

/**
 * Query descriptions for index plugins.
 */
public final class QueryFactory {
    private QueryFactory() {
    }

    public static MinetraFullTextQueryIf.Query createTermQuery(String term, boolean fuzzy) {
        return new FullTextTerm(term, fuzzy);
    }
}
