/*
 * Holds static helpers for full-text terms and for copying settings between queries.
 */
package xDB.core;

public final class QueryHelper
{
    private QueryHelper()
    {}

    public static String stripNullPrefix(String term)
    {
        // Drops one leading NUL character. An empty term throws StringIndexOutOfBoundsException.
        if (term.charAt(0) == '\000')
        {
            return term.substring(1);
        }
        return term;
    }

    public static void copySettings(FullTextQuery newQuery, FullTextQuery origQuery)
    {
        // Only the score-calculation flag and the Similarity are carried over.
        newQuery.setScoreCalculation(origQuery.isScoreCalculated());
        newQuery.setSimilarity(origQuery.getSimilarity());
    }
}
