package xDB.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The terms of one full-text component of a multi-key index, under fixed values of the other
 * components: a term looked up is put at position ftiIndex among the fixed keys.
 */
public final class FixedKeyLookup implements IndexKey {

    private final BtreeIndex index;

    private final List<?> fixedKeys;

    private final int ftiIndex;

    public FixedKeyLookup(BtreeIndex index, List<?> fixedKeys, int ftiIndex) {
        this.index = index;
        this.fixedKeys = fixedKeys;
        this.ftiIndex = ftiIndex;
    }

    private List<Object> keyOf(String term) {
        List<Object> key = new ArrayList<Object>(fixedKeys);
        key.add(ftiIndex, term);
        return key;
    }

    @Override
    public Resolvable lookupIterator(String key) {
        List<Object> k = keyOf(key);
        return new IndexedValueIterator(index.openCursor(k, k, true, true, false, false, false), index.getValueType());
    }

    @Override
    public IndexValues lookupValues(String key) {
        return new IndexValues(index.findEntry(keyOf(key), 0), index.getValueType());
    }
}
