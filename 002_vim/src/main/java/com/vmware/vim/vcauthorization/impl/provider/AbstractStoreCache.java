/*
 * Base for caches loaded from the store. Subclasses supply the loading callable. init wraps it in
 * a FutureTask that logs failures and load time, then runs it at once on the calling thread, and
 * initDone reports whether that task finished. Invalidation requests go to an optional callback,
 * and a SessionPool is kept for subclasses.
 */
package com.vmware.vim.vcauthorization.impl.provider;

import com.vmware.vim.query.server.store.SessionPool;
import com.vmware.vim.query.server.store.StoreFactory;
import com.vmware.vim.query.server.store.impl.QueryPerfLogger;
import com.vmware.vim.vcauthorization.impl.InvalidationCallback;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * This class is implemented by all provider caches which are cached
 * in the store.
 *
 */
public abstract class AbstractStoreCache<T> implements StoreCache<T>,
                                                        StoreFactory.DocumentChangeListenerFactory {
    
    private InvalidationCallback _callback;
    
    private FutureTask<Void> _initTask;
    
    protected SessionPool _sessionPool;

    @Override
    public void setInvalidationCallback(InvalidationCallback callback) {
        _callback = callback;
    }
    
    @Override
    public void setSessionPool(SessionPool pool) {
        _sessionPool = pool;
    }

    /**
     * FutureTask.run catches whatever the callable throws, so init returns normally even when
     * loading fails; the failure is logged and kept inside the task.
     */
    public void init() {
        final Callable<Void> initCallable = getInitCallable();
        _initTask = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Holds the start time until the finally block turns it into elapsed milliseconds,
                // which happens only when info logging is enabled.
                long timeTaken = System.currentTimeMillis();
                try {
                    return initCallable.call();
                } catch (Exception e) {
                    QueryPerfLogger.getLog().error("Failed to load cache " + initCallable.getClass(), e);
                    throw e;
                } finally {
                    if (QueryPerfLogger.getLog().isInfoEnabled()) {
                        timeTaken = System.currentTimeMillis() - timeTaken;
                        QueryPerfLogger.getLog().info("Time taken to load cache " + initCallable.getClass() + " was " + timeTaken + "ms.");
                    }
                }
            }
        });
        _initTask.run();
    }
    
    /**
     * This returns the callable that loads the cache.
     */
    protected abstract Callable<Void> getInitCallable();

    /**
     * This method invalidates everything through the invalidation callback,
     * if one is set.
     */
    protected void invalidateAll() {
        // Without a callback, invalidation is skipped with no error.
        if (_callback == null) {
            return;
        }
        _callback.invalidateAll();
    }

    protected void invalidate(String id) {
        if (_callback == null) {
            return;
        }
        _callback.invalidate(id);
    }
    
    /**
     * True once init has run, whether loading succeeded or failed; init must be called first,
     * because the task is created there.
     */
    protected boolean initDone() {
        return _initTask.isDone();
    }
}
