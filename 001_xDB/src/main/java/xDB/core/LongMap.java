package xDB.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the entries of an index while it is built, in memory within a CacheBudget: when the
 * budget is used up (and when the build ends) the budget clears every cache, and clearing writes
 * the collected entries, sorted, into the index.
 */
public abstract class LongMap {

    private final CacheBudget budget;

    private List<byte[]> entries = new ArrayList<byte[]>();

    protected LongMap(CacheBudget budget) {
        this.budget = budget;
        budget.addCreator(this);
    }

    /** Adds an entry of a key (a Java key, or the bytes of KeyEncoder.encode) and a node id. */
    public void put(Object key, long value) {
        put(key, value, 0, 0);
    }

    public void put(Object key, long value, int textLength, int position) {
        byte[] entry = makeEntry(key, value, textLength, position);
        entries.add(entry);
        budget.accountBytes(entry.length);
    }

    /** Adds an entry for each key of the tree, with its position. */
    public void add(RangedPostingNode tree, final long value, final int textLength) {
        IndexBase.expand(tree, (key, position) -> put(key, value, textLength, position));
    }

    /** Writes the collected entries into the index. */
    public void clearCache() {
        if (entries.isEmpty())
            return;
        List<byte[]> sorted = entries;
        entries = new ArrayList<byte[]>();
        sorted.sort((a, b) -> IntCodec.compareEntries(a, 0, a.length, b, 0, b.length));
        write(sorted);
    }

    /** Drops what is collected; the build is over. */
    public void disposeCache() {
        entries = new ArrayList<byte[]>();
    }

    /** The session whose index is built. */
    public abstract Session2 getCatalog();

    /** The entry bytes of a key and posting, as the index compares them. */
    protected abstract byte[] makeEntry(Object key, long value, int textLength, int position);

    /** Writes entries, sorted by compareEntries, into the index. */
    protected abstract void write(List<byte[]> sorted);
}
