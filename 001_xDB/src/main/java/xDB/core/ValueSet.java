package xDB.core;

/**
 * The postings of an index key as the query side reads them: a scored binding over the raw list.
 */
public interface ValueSet extends PostingIterator, Postings {
}
