/*
 * Map extension whose add and remove operations return a ChainableMap.
 */
package xDB.core;

import java.util.Map;

public interface ChainableMap<K,V> extends Map<K,V> {
    
    public ChainableMap<K, V> addEntry(K k, V v);
    
    public ChainableMap<K, V> removeEntry(K k);
    
}
