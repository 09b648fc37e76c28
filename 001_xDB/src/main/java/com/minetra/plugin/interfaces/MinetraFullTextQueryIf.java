package com.minetra.plugin.interfaces;

import java.io.Serializable;

/**
 * A full-text query as a tree of query descriptions, for index plugins that answer full-text
 * searches.
 */
public interface MinetraFullTextQueryIf
{
    /**
     * The kinds of query description.
     */
    enum QueryType
    {
        /** A single term; see {@link Term}. */
        TERM,
        /** A combination of required, optional and prohibited clauses. */
        BOOLEAN
    }

    /**
     * A query description.
     */
    interface Query extends Serializable
    {
        QueryType getType();
    }

    /**
     * A query for one term.
     */
    interface Term extends Query
    {
        String getToken();

        boolean isCaseSensitive();

        boolean isFuzzy();
    }

    Query getQuery();
}
