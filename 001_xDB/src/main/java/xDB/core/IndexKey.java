package xDB.core;

/**
 * The keys of a full-text index as the query classes look terms up in them.
 */
public interface IndexKey {

    /** The keys that start with the prefix, in key order. */
    Resolvable lookupIterator(String keyPrefix);

    /** The postings of one key. */
    IndexValues lookupValues(String key);

    /**
     * The scored postings of a term, or null when the index holds no node with it. The term, if
     * indexed, is the first key that starts with it.
     */
    default TermIterator getTermIterator(String term) {
        Resolvable keys = lookupIterator(term);
        if (!keys.hasNext() || !term.equals(keys.next()))
            return null;
        ValueSet values = keys.resolve();
        return values instanceof TermIterator ? (TermIterator) values : new TermIterator(values, 0);
    }
}
