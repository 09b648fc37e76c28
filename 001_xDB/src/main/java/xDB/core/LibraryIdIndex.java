package xDB.core;

import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;

/** An Index which contains the Id's of all objects in this library. */
public class LibraryIdIndex
        extends LibraryIndex {

    /**
     * @param page Page which contains the referenced node.
     * @param slot The index of the back pointer in given page.
     */
    public LibraryIdIndex(Page page, int slot) {
        super(page, slot);
    }

    public static LibraryIdIndex create(Context context, String name, int options) {
        LibraryIdIndex index = createIndex(context, 4, name, options);
        index.initialize(context, (MinetraIndexPluginConfigurationIf) null);
        return index;
    }

    @Override
    public int getKeyType() {
        return 2;
    }

    @Override
    public Long getKey(ContextNode node) {
        // The node id is the key, so the index maps every object id in the library to its node.
        return node.getId();
    }

    @Override
    public String toString() {
        return "Library id index";
    }

    @Override
    public int getType() {
        return 1;
    }

    /**
     * Acquires a lock of the given type for this node.
     * @param lockType The lock type to acquire.
     * @param timeout The wait timeout.
     * @return The acquired DomNodeBase or null if lock was not acquired in specified wait timeout.
     */
    public final DomNodeBase acquireNode(int lockType, long timeout) {
        long value = getLockHandle().acquire(lockType, timeout);
        // A handle of 0 means no lock was granted within the timeout.
        if (value == 0)
            return null;
        return loadNode(value, lockType);
    }
}
