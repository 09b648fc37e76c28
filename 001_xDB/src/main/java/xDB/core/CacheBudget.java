package xDB.core;

import java.util.LinkedList;
import java.util.List;

/**
 * Makes sure cached nodes do not take more than a configurable number of bytes.
 */
public final class CacheBudget {
    /** cache creators */
    private final List<LongMap> creators = new LinkedList<LongMap>();
    /** total bytes budget */
    private final long maxBytes;
    /** total bytes used */
    private long usedBytes;

    public CacheBudget(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    /**
     * Add a creator.
     * @param creator the creator
     */
    public void addCreator(LongMap creator) {
        creators.add(creator);
    }

    /**
     * Clear all caches.
     */
    private void clearAll() {
        for (LongMap creator : creators) {
            creator.clearCache();
        }
        usedBytes = 0;
    }

    /**
     * Add newly loaded node to cache count. Caches are cleared when number of bytes exceeds configured maximum.
     * @param length number of bytes
     */
    public void accountBytes(int length) {
        // Each node is charged its length plus 16 bytes, so a 100-byte node counts 116.
        usedBytes += length + 16;
        // Reaching the budget clears every registered cache and resets the count, not only the
        // cache that loaded the node.
        if (usedBytes >= maxBytes) {
            clearAll();
        }
    }

    /**
     * Session is finishing. Get rid of the contents of all caches.
     */
    public void finish() {
        // Caches are cleared before they are disposed.
        clearAll();
        for (LongMap creator : creators) {
            creator.disposeCache();
        }
    }
}
