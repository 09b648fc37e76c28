package xDB.core;

import java.util.HashMap;
import java.util.Map;

/**
 * A session's name-to-code maps of the name tables it used, by the table's key. The session drops
 * them when a transaction rolls back, as codes given in it are gone.
 */
public final class NamebaseCache {

    private final Map<Long, NameCodeMap> maps = new HashMap<Long, NameCodeMap>();

    public NameCodeMap getNameCodeMap(long key) {
        NameCodeMap map = maps.get(key);
        if (map == null) {
            map = new NameCodeMap();
            maps.put(key, map);
        }
        return map;
    }
}
