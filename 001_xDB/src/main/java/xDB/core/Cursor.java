package xDB.core;

/**
 * Walks the keys of an index in order: next returns the next distinct key, and the current entry
 * holds that key's postings. A cursor gives either of the two; each stands for the other.
 */
public interface Cursor extends ValueIterator {

    default PostingEntry getCurrentEntry() {
        return resolve();
    }

    @Override
    default Postings resolve() {
        return (Postings) getCurrentEntry();
    }
}
