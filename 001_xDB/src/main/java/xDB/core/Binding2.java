package xDB.core;

/**
 * A Result2 that also gives the positions of the matches within the current node: after nextId,
 * hasNextPosition and nextPosition walk the matches in ascending order. A match covers
 * getMatchCount units; getMatchPositions and getMatchLengths fill the start and length of each
 * unit of the match nextPosition returned last.
 */
public interface Binding2 extends Result2 {

    /** The number of tokens of the current node's text. */
    int getTextLength();

    boolean hasNextPosition();

    int nextPosition();

    /** The number of nodes the list holds (counted up to a limit). */
    int getSize();

    long getTotalFrequency();

    void getMatchPositions(int[] positions);

    void getMatchLengths(int[] lengths);

    int getMatchCount();

    /** The number of positions the current match spans. */
    int getMatchLength();
}
