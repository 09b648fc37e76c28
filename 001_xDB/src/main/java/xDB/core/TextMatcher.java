package xDB.core;

import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryErrorException;

import org.apache.lucene.analysis.Analyzer;

/**
 * Matches the text of an item against a full-text query string (minetra:fts).
 */
public final class TextMatcher {
    private TextMatcher() {
    }

    /**
     * Whether the item's text matches the query (QueryBuilder syntax), analyzed with the named
     * analyzer; conjunction is the implicit operator between words, options those of minetra:fts.
     */
    public static boolean matches(Item item, Item query, String analyzerClassName, String conjunction, String options,
            DynamicContext context) {
        Analyzer analyzer;
        FullTextQuery fullTextQuery;
        try {
            analyzer = FtsSupport.createAnalyzer(null, analyzerClassName, null, context.getConfig());
            fullTextQuery = QueryBuilder.parse(query.asString(), analyzer, conjunction, false);
        } catch (QueryParseException e) {
            throw queryError(new MinetraException(4001, e, new Object[0]));
        } catch (MinetraException e) {
            throw queryError(e);
        }
        fullTextQuery.bindContext(context);
        String text = LuceneScorer.textOf(item, FtsSupport.needsAttributes(options));
        return LuceneScorer.scoreText(text, fullTextQuery, analyzer) != -1.0;
    }

    /** A malformed query string or an analyzer that cannot be made, as the error of the query that asked. */
    private static MinetraXQueryErrorException queryError(MinetraException e) {
        return new MinetraXQueryErrorException(null, null, e, e.getMessage());
    }
}
