/*
 * Converts a list of QueryClauses into a plugin-facing boolean query description. It keeps each
 * clause's converted query and flags in two parallel lists at the same index.
 */
package xDB.core;

import com.minetra.plugin.interfaces.MinetraFullTextQueryIf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The query description of a boolean query for index plugins: its clauses' descriptions with
 * their required and prohibited flags.
 */
public final class QueryDescriptions implements MinetraFullTextQueryIf.Query {
    private final List<MinetraFullTextQueryIf.Query> queries = new ArrayList<MinetraFullTextQueryIf.Query>();
    private final List<boolean[]> flags = new ArrayList<boolean[]>();

    private QueryDescriptions() {
    }

    public static QueryDescriptions fromClauses(List<QueryClause> clauses) {
        QueryDescriptions description = new QueryDescriptions();
        for (QueryClause clause : clauses) {
            // Each clause's query is converted by its own toQuery, so nested boolean queries
            // become nested descriptions.
            description.queries.add(clause.getQuery().toQuery());
            description.flags.add(new boolean[] { clause.isRequired(), clause.isProhibited() });
        }
        return description;
    }

    public MinetraFullTextQueryIf.QueryType getType() {
        return MinetraFullTextQueryIf.QueryType.BOOLEAN;
    }

    public List<MinetraFullTextQueryIf.Query> getQueries() {
        return Collections.unmodifiableList(queries);
    }

    public boolean isRequired(int clause) {
        // The index is a clause position as in getQueries; out of range, ArrayList throws
        // IndexOutOfBoundsException.
        return flags.get(clause)[0];
    }

    public boolean isProhibited(int clause) {
        return flags.get(clause)[1];
    }
}
