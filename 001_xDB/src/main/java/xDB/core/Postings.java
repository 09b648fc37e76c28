package xDB.core;

/**
 * The postings of one index key: the node ids (values) in ascending order, each once, and for
 * each value its positions when the index keeps them.
 */
public interface Postings extends PostingEntry {

    boolean hasNextValue2();

    long nextValue2();

    /** A second iterator that starts where this one stands. */
    Postings copyIterator();

    /** The number of values, counted up to 200. */
    int getSize();

    /** The text length of the node of the value returned last (0 if the index keeps none). */
    int getTextLength();

    boolean hasNextPosition();

    int nextPosition();
}
