package xDB.core;

/**
 * A full-text query string that QueryBuilder cannot parse.
 */
public class QueryParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public QueryParseException(String message) {
        super(message);
    }
}
