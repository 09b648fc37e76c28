package xDB.core;

/**
 * A key cursor whose postings Resolvable hands out as scored value sets.
 */
public interface Component extends Cursor {
}
