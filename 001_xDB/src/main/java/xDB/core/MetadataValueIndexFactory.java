/*
 * Keeps a value index over one metadata key of library children, with the key name kept as the
 * index text. Each child's metadata value is converted by ValueCodec to the value type in the
 * options and then encoded as a key paired with the child id. The insert visitor fills an entry
 * map while the index is built; the other visitor inserts or removes entries through the index at
 * once. Children without the key add nothing.
 */
package xDB.core;

import com.minetra.index.interfaces.MinetraIndexIf;

/**
 * The metadata value index (type 8): library children by the value of a metadata key, of the
 * value type of the options (MinetraIndexIf.VALUE_TYPE_*).
 */
public final class MetadataValueIndexFactory extends Index implements MetadataIndexBuilder {

    public MetadataValueIndexFactory(Page page, int slot) {
        super(page, slot);
    }

    public static MetadataValueIndexFactory create(Context context, String name, int options, String key) {
        MetadataValueIndexFactory index = createIndex(context, METADATA_VALUE, name, options);
        index.setText(key);
        index.initialize(context, null);
        return index;
    }

    @Override
    public int getType() {
        return 8;
    }

    @Override
    public int getKeyType() {
        // The key type follows the value type set in the options.
        return ValueCodec.toKeyType(getOptions());
    }

    @Override
    public String getMetadataKeyName() {
        return getText();
    }

    @Override
    public Object toKey(Object key) {
        // String keys are converted by ValueCodec according to the options; anything else,
        // including the null from a missing key, is returned unchanged.
        return key instanceof String ? ValueCodec.convert((String) key, getOptions(), null) : key;
    }

    /** The key of a child: its metadata value converted to the value type, null if none. */
    private Object keyOf(ContextNode child) {
        // A child without the key gives null, which the visitors skip.
        return toKey(child.getMetadata().get(getMetadataKeyName()));
    }

    public NodeModifier newMetadataInsertVisitor(CacheBudget cache) {
        final LongMap entries = newEntryMap(cache);
        return new NodeModifier(true) {
            public void visit(ContextNode node) {
                Object key = keyOf(node);
                if (key != null)
                    entries.put(encodeKey(key), node.getId());
            }
        };
    }

    public NodeModifier newMetadataVisitor(boolean add) {
        return new NodeModifier(add) {
            public void visit(ContextNode node) {
                Object key = keyOf(node);
                // A null key is skipped both when adding and when removing.
                if (key != null && add)
                    insert(encodeKey(key), node.getId());
                else if (key != null)
                    remove(encodeKey(key), node.getId());
            }
        };
    }

    @Override
    public String toString() {
        // The value-type bits are masked out and shifted down by 8, so options holding 3 << 8
        // print "value type 3", and a type of 0 is left out of the text.
        int type = (getOptions() & MinetraIndexIf.VALUE_TYPE_MASK) >> 8;
        return "Metadata value index [" + getMetadataKeyName() + (type == 0 ? "" : ", value type " + type) + "]";
    }
}
