package xDB.core;

/**
 * The kind of matching a full-text query does (FullTextQuery.createMatcher).
 */
public enum MatchIterator {
    TERM, FUZZY, WILDCARD, BOOLEAN, PHRASE, POSITIONAL
}
