package xDB.core;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraLockNotGrantedException;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored index with its store: the B-tree that maps each key to the ids of the nodes that have
 * it. Keys go into the store encoded (KeyEncoder); node ids are node addresses.
 */
public abstract class Index extends Cursor2 {

    /** Takes a lock for an index and tells what it locked (0: not granted). */
    public interface LockHandle {
        long acquire(int lockType, long timeout);
    }

    public Index(Page page, int slot) {
        super(page, slot);
    }

    /** Gives the new index its store. */
    public void initialize(Context context, MinetraIndexPluginConfigurationIf plugin) {
        writeField(STORE, IndexStore.create(context, getKeyType(), getValueType()).getId());
    }

    /** The size of the store's posting entries: node ids only, unless the index keeps full text. */
    int getValueType() {
        return IndexStore.VALUE;
    }

    /** The store of the index. */
    public IndexStore getImplementation() {
        return IndexStore.open(getSession(), readField(STORE));
    }

    /** The target of the index as the segment handling sees it. */
    public ExternalIndex getIndexTarget() {
        return new ExternalIndex(this);
    }

    public long getIndexId() {
        return readField(STORE);
    }

    public Object encodeKey(Object key) {
        return KeyEncoder.encode(key);
    }

    public void insert(Object key, long value) {
        getImplementation().insert(key, value, 0, 0, false);
    }

    public void remove(Object key, long value) {
        getImplementation().remove(key, value, 0, 0);
    }

    /** The buffer that collects the entries of an index build. */
    public LongMap newEntryMap(CacheBudget cache) {
        return getImplementation().newEntryMap(cache);
    }

    /** The node an entry of the index points to, locked for the transaction. */
    public DomNodeBase lockPage(long value, int lockType) {
        return lockNode(value, lockType);
    }

    public DomNodeBase lockNode(long value, int lockType) {
        DomNodeBase node = DomNodeBase.lookup(getSession(), value);
        getSession().lockPage(node.getOwnerId(), lockType);
        return node;
    }

    public DomNodeBase loadNode(long value, int lockType) {
        return lockNode(value, lockType);
    }

    /** Locks the library child of the index; acquire gives its id. */
    public LockHandle getLockHandle() {
        return new LockHandle() {
            public long acquire(int lockType, long timeout) {
                Context context = getContext();
                try {
                    getSession().lockPage(context.getStorageId(), lockType);
                } catch (MinetraLockNotGrantedException e) {
                    return 0L;
                }
                return ((PageNodeBase) context).getAddress();
            }
        };
    }

    public void prepareRebuild() {
        getImplementation().clearAll(0);
    }

    @Override
    public void destroy() {
        getImplementation().destroy();
        super.destroy();
    }

    public long getStoragePages() {
        return getImplementation().getStoragePages();
    }

    /* ------------------------------------------------------------------
     *  Lookups
     * ------------------------------------------------------------------ */

    /** A key as the index keeps it: the given key converted to the type of the index's keys. */
    public Object toKey(Object key) {
        return key;
    }

    private MinetraIndexKeyIteratorIf keys(Object from, boolean descending) {
        IndexBuilder.flush(getSession());
        final Cursor cursor = getImplementation().openCursor(from == null ? null : toKey(from), null, false, false,
                false, false, descending);
        return new KeyIterator(cursor);
    }

    private static final class KeyIterator extends BaseIterator<Object> implements MinetraIndexKeyIteratorIf {
        private final Cursor cursor;

        KeyIterator(Cursor cursor) {
            this.cursor = cursor;
        }

        public boolean hasNext() {
            return cursor.hasNext();
        }

        public Object next() {
            return cursor.next();
        }
    }

    public MinetraIndexKeyIteratorIf getKeys() {
        return keys(null, false);
    }

    public MinetraIndexKeyIteratorIf getKeysFrom(Object key) {
        return keys(key, false);
    }

    public MinetraIndexKeyIteratorIf getKeysDescending() {
        return keys(null, true);
    }

    public MinetraIndexKeyIteratorIf getKeysDescendingFrom(Object key) {
        return keys(key, true);
    }

    /** The ids of the nodes under a key, ascending. */
    public List<Long> lookup(Object key) {
        IndexBuilder.flush(getSession());
        List<Long> ids = new ArrayList<Long>();
        Object k = toKey(key);
        if (k == null)
            return ids;
        Cursor cursor = getImplementation().openCursor(k, k, false, false, false, false, false);
        if (cursor.hasNext()) {
            cursor.next();
            Postings postings = cursor.resolve();
            while (postings.hasNextValue2())
                ids.add(postings.nextValue2());
        }
        return ids;
    }

    public MinetraNodeIteratorIf getNodesByKey(Object key) {
        final List<Long> ids = lookup(key);
        final Session2 session = getSession();
        return new NodeIds(ids, session);
    }

    private static final class NodeIds extends BaseIterator<MinetraNodeIf> implements MinetraNodeIteratorIf {
        private final List<Long> ids;

        private final Session2 session;

        private int next;

        NodeIds(List<Long> ids, Session2 session) {
            this.ids = ids;
            this.session = session;
        }

        public boolean hasNext() {
            return next < ids.size();
        }

        public MinetraNodeIf next() {
            if (!hasNext())
                throw new java.util.NoSuchElementException();
            return DomNodeBase.lookup(session, ids.get(next++));
        }
    }

    public MinetraNodeIf getNodeByKey(Object key) {
        List<Long> ids = lookup(key);
        return ids.isEmpty() ? null : DomNodeBase.lookup(getSession(), ids.get(0));
    }
}
