package xDB.core;

/**
 * A posting entry that carries a score.
 */
public interface Scored extends PostingEntry {

    /**
     * Score attached to this entry; its scale is set by the implementation.
     */
    double getScore();
}
