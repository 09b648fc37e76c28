package xDB.core;

/**
 * The caches a session keeps between transactions.
 */
public final class CacheManager {

    private final NamebaseCache namebaseCache = new NamebaseCache();

    public NamebaseCache getNamebaseCache() {
        return namebaseCache;
    }
}
