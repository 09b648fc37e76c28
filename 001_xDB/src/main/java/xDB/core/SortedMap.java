package xDB.core;

import java.util.NavigableMap;

/**
 * A navigable map whose bounded views are again of this type.
 */
public interface SortedMap<K, V> extends NavigableMap<K, V> {

    SortedMap<K, V> subMap(K fromKey, boolean fromInclusive, K toKey, boolean toInclusive);

    SortedMap<K, V> headMap(K toKey, boolean inclusive);

    SortedMap<K, V> tailMap(K fromKey, boolean inclusive);
}
