package xDB.core;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A cache with one value per session, which lives for the session's transaction: the session
 * flushes every cache when it commits (flush), prepares (prepare) and rolls back (clear). A
 * subclass that keeps changes in its values writes them back in flush and prepare.
 */
public class WeakCache<V> {

    private static final List<WeakCache<?>> CACHES = new CopyOnWriteArrayList<WeakCache<?>>();

    private final Map<Session2, V> values = new WeakHashMap<Session2, V>();

    public WeakCache() {
        CACHES.add(this);
    }

    public synchronized V get(Session2 session) {
        return values.get(session);
    }

    public synchronized void put(Session2 session, V value) {
        values.put(session, value);
    }

    public synchronized void clear(Session2 session) {
        values.remove(session);
    }

    /** The end of the session's transaction (commit). */
    public void flush(Session2 session, boolean downgradeLocks) {
        clear(session);
    }

    /** The first phase of a two-phase commit. */
    public void prepare(Session2 session) {
    }

    static void flushAll(Session2 session) {
        for (WeakCache<?> cache : CACHES)
            cache.flush(session, false);
    }

    static void prepareAll(Session2 session) {
        for (WeakCache<?> cache : CACHES)
            cache.prepare(session);
    }

    static void clearAll(Session2 session) {
        for (WeakCache<?> cache : CACHES)
            cache.clear(session);
    }
}
