package xDB.core;

import java.util.Map;

/**
 * A metadata key of a library child with its value, as a change to the metadata passes it to the
 * indexes.
 */
public final class MetadataEntry implements Map.Entry<String, String> {

    private final String key;

    private final String value;

    public MetadataEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String setValue(String value) {
        throw new UnsupportedOperationException();
    }
}
