package xDB.core;

/**
 * What an index holds under one key: the postings of the key (Postings), a scored entry (Scored)
 * or a posting with positions (PositionIterator).
 */
public interface PostingEntry {
}
