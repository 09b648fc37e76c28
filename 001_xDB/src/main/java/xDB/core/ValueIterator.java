package xDB.core;

/**
 * Walks the keys of an index; resolve gives the postings of the key next returned last.
 */
public interface ValueIterator {

    boolean hasNext();

    Object next();

    Postings resolve();
}
