package com.minetra.util.interfaces;

/**
 * Receives a text split into plain runs and the terms that match a full-text query, in text
 * order: <code>start()</code>, then <code>text</code> and <code>term</code> calls, then
 * <code>finish()</code>.
 *
 * @see MinetraFtsUtilIf#getTextAndTerms(String, String, org.apache.lucene.analysis.Analyzer, MinetraFtsTextHandlerIf)
 */
public interface MinetraFtsTextHandlerIf
{
    void start();

    /**
     * A run of text that does not match the query.
     */
    void text(String text);

    /**
     * A run of text that matches a term of the query.
     */
    void term(String term);

    void finish();
}
