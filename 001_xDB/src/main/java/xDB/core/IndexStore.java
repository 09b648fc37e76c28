package xDB.core;

import com.minetra.core.interfaces.MinetraAuthorityIf;

import java.util.List;

/**
 * The stored keys of an index: entries of a key and a value (a node id), with a position and a
 * text length for full-text indexes. The keys are the bytes of KeyEncoder.encode, or Java keys
 * that the store encodes.
 */
public interface IndexStore {

    /** Sizes of a posting entry: the node id, then the position, then the text length. */
    int VALUE = 8, VALUE_TEXT_LENGTH = 9, VALUE_POSITION = 10, VALUE_POSITION_TEXT_LENGTH = 11;

    /** A new empty store of value entries in the storage of owner. */
    static IndexStore create(Context owner, int keyType) {
        return create(owner, keyType, VALUE);
    }

    /** A new empty store in the storage of owner; valueType is the size of its posting entries. */
    static IndexStore create(Context owner, int keyType, int valueType) {
        return BtreeStore.create(owner.getSession(), owner.getStorageId(), keyType, valueType);
    }

    /** The store whose id getId returned. */
    static IndexStore open(Session2 session, long id) {
        return new BtreeStore(session.getPage(id), 0);
    }

    long getId();

    void insert(Object key, long value, int textLength, int position, boolean unique);

    void remove(Object key, long value, int textLength, int position);

    /** The number of distinct keys. */
    long countEntries();

    void addReference();

    void releaseReference();

    /** The node of the first entry under the key, or null. */
    DomNodeBase findEntry(Object key, int lockType);

    Cursor openCursor(Object start, Object end, boolean startPrefix, boolean endPrefix, boolean startExclusive,
            boolean endExclusive, boolean descending);

    Scored collectTerms(FullTextQuery query, List<?> fixedKeys, int ftiIndex);

    int getNodeCapacity(int pagesize);

    long lock(int lockType, long timeout);

    IndexNode createNode(int keytype);

    void attach(IndexNode node);

    long getNextId();

    long reserveNextId();

    void setNextId(long id);

    void clearAll(int options);

    long getStoragePages();

    void destroy();

    long getLockingContextId();

    MinetraAuthorityIf getAuthority();

    /** The bulk builder of the store: entries put into it go into the store when its cache is cleared. */
    LongMap newEntryMap(CacheBudget cache);
}
