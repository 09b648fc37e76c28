/*
 * Shows a library child's metadata as a java.util.Map backed by one encoded string on the node.
 * Each call parses that string into a LinkedHashMap, which keeps entry order. Each change writes
 * the whole map back as a new string, or as null once the map is empty. Because get, put and
 * remove each read the string again, they see the node's current metadata. entrySet instead works
 * on a snapshot, and removing through its iterator writes that snapshot back.
 */
package xDB.core;

import com.minetra.dom.interfaces.MinetraMetadataMapIf;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The metadata of a library child: a view on one string field of its record, which holds the
 * entries in order, each key and value as its length, ':' and its characters. Every change is
 * written at once.
 */
public final class MetadataMap extends AbstractMap<String, String> implements MinetraMetadataMapIf {

    private final StoredNode node;

    MetadataMap(StoredNode node) {
        this.node = node;
    }

    /**
     * Parses length-prefixed strings: for "3:abc2:xy", the digits before the first colon give 3,
     * "abc" is taken and i moves to 5; then 2 gives "xy" and i ends at 9, the string's length. The
     * length, not a search, ends each string, so a colon inside a key or value is skipped over.
     */
    private Map<String, String> read() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        String s = node.getMetadataString();
        // A null string means the child has no metadata, and the result is an empty map.
        for (int i = 0; s != null && i < s.length();) {
            String[] kv = new String[2];
            for (int k = 0; k < 2; k++) {
                int colon = s.indexOf(':', i);
                int len = Integer.parseInt(s.substring(i, colon));
                kv[k] = s.substring(colon + 1, colon + 1 + len);
                i = colon + 1 + len;
            }
            map.put(kv[0], kv[1]);
        }
        return map;
    }

    /**
     * Lengths are Java string lengths, the same unit substring uses in read, so the parse lines up
     * with what is written here.
     */
    private void write(Map<String, String> map) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet())
            b.append(e.getKey().length()).append(':').append(e.getKey()).append(e.getValue().length()).append(':')
                    .append(e.getValue());
        // An empty map is stored as null rather than as an empty string, so clear can tell that
        // there is nothing to clear.
        node.setMetadataString(map.isEmpty() ? null : b.toString());
    }

    @Override
    public String get(Object key) {
        return read().get(key);
    }

    @Override
    public String put(String key, String value) {
        // Rejected before anything is read or written; a null would otherwise reach write, which
        // needs the length of every key and value.
        if (key == null || value == null)
            throw new NullPointerException("Metadata keys and values must not be null");
        Map<String, String> map = read();
        String old = map.put(key, value);
        write(map);
        return old;
    }

    @Override
    public String remove(Object key) {
        Map<String, String> map = read();
        String old = map.remove(key);
        // The node is written only when the key existed, so removing an absent key leaves its
        // string untouched.
        if (old != null)
            write(map);
        return old;
    }

    @Override
    public void clear() {
        // The write is skipped when there is no metadata; otherwise an empty map is written, which
        // stores null.
        if (node.getMetadataString() != null)
            write(new LinkedHashMap<String, String>());
    }

    @Override
    public Set<Map.Entry<String, String>> entrySet() {
        // The map is read once here, and the set and all its iterators work on this snapshot, so
        // later puts through this MetadataMap do not appear in it.
        final Map<String, String> map = read();
        return new AbstractSet<Map.Entry<String, String>>() {
            @Override
            public Iterator<Map.Entry<String, String>> iterator() {
                final Iterator<Map.Entry<String, String>> i = map.entrySet().iterator();
                return new Iterator<Map.Entry<String, String>>() {
                    public boolean hasNext() {
                        return i.hasNext();
                    }

                    public Map.Entry<String, String> next() {
                        return i.next();
                    }

                    public void remove() {
                        i.remove();
                        // After an entry leaves the snapshot, the whole snapshot is written back
                        // so that the node matches it.
                        write(map);
                    }
                };
            }

            @Override
            public int size() {
                return map.size();
            }
        };
    }
}
