/*
 * At start, each configured provider is registered in the store, handed the store and its last
 * applied generation, and scheduled to pull its feed on a thread of one shared pool until stop().
 * A failed pull is logged and the next one still runs on schedule. The store and the providers
 * must be set before start(), and stop() needs the executor that start() creates.
 */
package com.vmware.vim.query.server.provider;

import com.vmware.vim.query.server.store.Store;
import com.vmware.vim.query.server.store.exception.ProviderNotFoundException;
import com.vmware.vim.query.server.store.exception.StoreException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registers the configured providers in the store and pulls their feeds, each every
 * PULL_INTERVAL_SECS after the last pull ended, from the generation the store last applied.
 */
public class ProviderManagerService {
   private static final Log _log = LogFactory.getLog(ProviderManagerService.class);
   private static final long PULL_INTERVAL_SECS = 30;

   private Store _store;
   private List<AbstractAtomPullProviderBase> _providers = new ArrayList<AbstractAtomPullProviderBase>();
   private ScheduledExecutorService _executor;

   public void setStore(Store store) {
      _store = store;
   }

   public void setProviders(List<AbstractAtomPullProviderBase> providers) {
      _providers = providers;
   }

   public void start() throws StoreException, ProviderNotFoundException {
      // The pool has one thread per provider, so a slow pull of one provider does not hold up
      // another; with no providers it still gets one thread.
      _executor = Executors.newScheduledThreadPool(Math.max(1, _providers.size()));
      for (final AbstractAtomPullProviderBase provider : _providers) {
         // Registration comes first because the generation below is read from the store for this
         // provider; a provider that is already registered is left as it is.
         _store.registerProvider(provider.getConfig());
         provider._store = _store;
         // The pull resumes from the store's generation (-1 for a new provider), so the first
         // request asks only for changes that have not been applied yet.
         provider._generation = _store.getGeneration(provider.getConfig());
         // The first run starts at once, and each delay counts from the end of the previous run,
         // so pulls of one provider never overlap.
         _executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
               try {
                  provider.pull();
               } catch (Exception e) {
                  if (_log.isErrorEnabled()) {
                     _log.error("Pulling the feed of provider " + provider.getConfig().getProviderUuid()
                           + " failed", e);
                  }
               }
            }
         }, 0, PULL_INTERVAL_SECS, TimeUnit.SECONDS);
      }
   }

   public void stop() {
      // Running pulls are interrupted and pending runs are dropped; this does not wait for them to
      // end.
      _executor.shutdownNow();
   }
}
