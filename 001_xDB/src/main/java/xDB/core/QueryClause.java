/*
 * Holds one full-text subquery with its required and prohibited flags, as QueryBuilder builds them
 * and QueryDescriptions copies them.
 */
package xDB.core;

/**
 * A clause of a CompositeBooleanQuery.
 */
public final class QueryClause {
    private final FullTextQuery query;
    private final boolean required;
    private final boolean prohibited;

    public QueryClause(FullTextQuery query, boolean required, boolean prohibited) {
        this.query = query;
        this.required = required;
        this.prohibited = prohibited;
    }

    public FullTextQuery getQuery() {
        return query;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isProhibited() {
        return prohibited;
    }
}
