package xDB.core;

/**
 * The posting list of one key of a full-text index, as a scored binding.
 */
public interface PostingIterator extends Binding2 {
}
