package com.minetra.util.interfaces;

import org.apache.lucene.analysis.Analyzer;

/**
 * Full-text helpers: highlighting the terms of a query in a text, checking a query and matching
 * terms against a wildcard pattern. A null analyzer selects the standard analyzer.
 */
public interface MinetraFtsUtilIf
{
    /**
     * A compiled wildcard pattern ('*' and '?').
     */
    interface Pattern
    {
        boolean match(String term);
    }

    /**
     * Splits <code>text</code> into runs that do and do not match <code>query</code>, and passes
     * them to the handler.
     */
    void getTextAndTerms(String text, String query, Analyzer analyzer, MinetraFtsTextHandlerIf handler);

    /**
     * As {@link #getTextAndTerms(String, String, Analyzer, MinetraFtsTextHandlerIf)}; with
     * <code>analyzeWildcards</code> the wildcard terms of the query are analyzed too.
     */
    void getTextAndTerms(String text, String query, Analyzer analyzer, MinetraFtsTextHandlerIf handler,
            boolean analyzeWildcards);

    /**
     * Throws a MinetraException if the query cannot be parsed or is not valid.
     */
    void validateQuery(String query, Analyzer analyzer, boolean analyzeWildcards);

    Pattern compilePattern(String pattern);
}
