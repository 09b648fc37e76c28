package xDB.core;

/**
 * A page image held by the buffer pool. PageImage is the one kind of cached page; the lock manager
 * only asks the pool whether a page is cached.
 */
public abstract class CachedPage {
}
