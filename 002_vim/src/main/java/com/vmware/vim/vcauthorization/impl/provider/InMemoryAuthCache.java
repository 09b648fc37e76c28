/*
 * Keeps an in-memory map from object id to parent, alternate parent and resolved id, filled from
 * XQuery results over a document store, and uses it to answer authorization lookups such as parent
 * chains and descendant checks. init runs the composed queries to load entries for the registered
 * providers. It then registers this object as the store's change-listener factory, so each
 * committed transaction applies created, edited and deleted updates and notifies the invalidation
 * callback. Deletes leave tombstones that a scheduled task purges after two minutes, and entries
 * that lack a resolved id are retried in bundles after each feed update. A provider whose root
 * object is unknown uses a placeholder root, which is replaced once the root document is seen or
 * queried.
 */
package com.vmware.vim.vcauthorization.impl.provider;

import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;
import com.vmware.vim.dataservices.provider.util.CollectionsUtil;
import com.vmware.vim.dataservices.ssoauthentication.SsoPrincipalFactory;
import com.vmware.vim.query.server.authorization.InitializationCallback;
import com.vmware.vim.query.server.authorization.exception.AuthorizationException;
import com.vmware.vim.query.server.store.PreparedQuery;
import com.vmware.vim.query.server.store.QueryResultIterator;
import com.vmware.vim.query.server.store.SessionPool;
import com.vmware.vim.query.server.store.Store;
import com.vmware.vim.query.server.store.StoreFactory;
import com.vmware.vim.query.server.store.StoreFactory.DocumentChangeListener;
import com.vmware.vim.query.server.store.StoreFactory.DocumentChangeListenerFactory;
import com.vmware.vim.query.server.store.StoreFactory.ProviderLifeCycleListener;
import com.vmware.vim.query.server.store.StoreFactory.Transaction;
import com.vmware.vim.query.server.store.exception.QueryException;
import com.vmware.vim.query.server.store.exception.StoreClosedException;
import com.vmware.vim.query.server.store.exception.StoreException;
import com.vmware.vim.query.server.store.impl.QueryPerfLogger;
import com.vmware.vim.vcauthorization.impl.InvalidationCallback;
import com.vmware.vim.vcauthorization.impl.Permission;
import com.vmware.vim.vcauthorization.impl.filter.AuthFilterFunction;
import com.vmware.vim.vcauthorization.impl.provider.AuthQueryHandlerRegistry.ChangeListener;
import com.vmware.vim.vcauthorization.impl.provider.AuthQueryHandlerRegistry.ChangeListenerFactory;
import com.vmware.vim.vcauthorization.impl.provider.AuthQueryHandlerRegistry.ProcessUpdateFunction;
import com.vmware.vim.vcauthorization.impl.provider.AuthQueryHandlerRegistry.ProviderAuthQueryHandler;
import com.vmware.vim.vcauthorization.impl.provider.Queries.ComposedQueries;
import com.vmware.vim.vcauthorization.impl.provider.exception.QueryCompositionException;
import com.minetra.dom.interfaces.MinetraAttrIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.dom.interfaces.MinetraMetadataMapIf;
import com.minetra.dom.interfaces.MinetraNamedNodeMapIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.dom.interfaces.MinetraNodeListIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements the AuthCache lookups over _cache and acts as the store's
 * DocumentChangeListenerFactory, so the store asks it for one listener per provider. All setters
 * must be called before init, because init reads the store, config, registry and callback, and
 * builds the unresolved-entity processor from the two limits.
 */
public class InMemoryAuthCache implements AuthCache,
      DocumentChangeListenerFactory {
   /**
    * Placeholder parent used while a provider's root is not yet known. It is compared by reference
    * (==) everywhere, so only this constant instance marks a placeholder, and getObjectAuthInfo
    * swaps it for the real root on read.
    */
   private final static String DUMMY_ROOT = "DUMMY_ROOT";
   /**
    * Number of ids sent per query when pullEntities asks the store to resolve pending entities.
    */
   private final static int BUNDLE_SIZE = 200;
   /**
    * Upper bound on ids held by the unresolved-entity processor across all its sets; once it is
    * reached, adding an id drops the oldest queued one. Read only in init, so setting it later has
    * no effect.
    */
   private int _maxUnresolvedEntitiesHandled = 10000;
   /**
    * Number of rounds an unresolved id stays queued: the processor keeps this many sets and drops
    * the oldest on each run, so with 10 an id gets ten resolution attempts. Read only in init.
    */
   private int _unResolvedEntitiesMaxRetries = 10;
   private final static Log _log = LogFactory
            .getLog(InMemoryAuthCache.class);

   /**
    * Name of the external variable that carries the generation into the auth cache load query.
    */
   private final static String VAR_GEN = "generation";
   /**
    * Update types are the element names of query results, read by parseUpdate from
    * item.getNodeName(); processUpdates handles anything other than deleted or edited as a create.
    */
   final static String UPDATE_TYPE_DELETED = "deleted";
   final static String UPDATE_TYPE_EDITED = "edited";
   final static String UPDATE_TYPE_CREATED = "created";
   /**
    * Child element names of a query result that parseUpdate maps onto AuthInfo fields; other
    * children are ignored.
    */
   private final static String UPDATE_PARENT = "parent";
   private final static String UPDATE_ALTPARENT = "altparent";
   private final static String UPDATE_RESOLVED = "resolved";
   private final static String UPDATE_ROOT_ELEM_NS = "rootElemNamespace";
   private final static String UPDATE_ROOT_ELEM_LOCAL = "rootElemLocalName";

   /**
    * Two-thread scheduler; in this class it runs only the PurgeTask, and shutdown stops further
    * runs.
    */
   private final ScheduledExecutorService _executor
                        = Executors.newScheduledThreadPool(2);
   /**
    * Tombstoned ids in the order markForDelete added them, so delete times do not decrease from
    * head to tail, which lets PurgeTask stop at the first entry that is too recent.
    */
   private final ConcurrentLinkedQueue<DeleteInfo> _purgeQueue
               = new ConcurrentLinkedQueue<DeleteInfo>();
   /**
    * Notified from initializeCache's finally block on the first load, whether or not that load
    * succeeded.
    */
   private InitializationCallback _initCallback;

   /**
    * Cached authorization facts for one object. Ids here are URL-encoded (see getIdOrHref), and
    * _parent/_altParent may hold the DUMMY_ROOT instance until the provider's root is known. An
    * instance with _isDeleted set is a tombstone made by markForDelete and carries only its id.
    */
   static class AuthInfo {
      String _id;
      String _parent;
      String _altParent;
      /**
       * Encoded resolved id returned by getAuthObject; null until the query result or the
       * unresolved-entity processor supplies one.
       */
      String _resolvedId;
      boolean _isDeleted;
      String _providerUuid;
      String _product;
      String _rootElemNamespace;
      String _rootElemLocalName;

      public AuthInfo() {
         _isDeleted = false;
      }

      @Override
      public String toString() {
         return "id: " + _id + " parent: " + _parent + " altparent: " + _altParent
               + "resolved:" + _resolvedId + " deleted:" + _isDeleted
               + " providerUuid:" + _providerUuid + " product:" + _product
               + " rootElemNS: " + _rootElemNamespace
               + " rootElemLocalName:" + _rootElemLocalName;
      }
   }

   /**
    * Queue record pairing a tombstoned id with the wall-clock time of the delete, in milliseconds.
    */
   private static class DeleteInfo {
      private String _id;
      private long _deleteTime;
   }

   // Class that describes an update to be performed on the cache
   static class Update {
      AuthInfo _info;
      /**
       * One of the three UPDATE_TYPE constants, taken from the result element's name.
       */
      String _type;

      @Override
      public String toString() {
         return "Type: " + _type + " " + _info;
      }
   }

   /**
    * While this is set and not done, PurgeTask skips its run; it is volatile because the purge
    * runs on an executor thread.
    */
   private volatile Future<?> _providerLoaderTask = null;
   /**
    * Removes tombstones older than PURGE_INTERVAL_MSECS from _cache, scanning _purgeQueue from the
    * head. Example: with a delete at 1,000,000 ms and currTime 1,100,000 ms the gap is 100,000,
    * which is not above 120,000, so the run stops; a later run removes the entry, so tombstones
    * live from two minutes to roughly two and a half given the 30-second delay.
    */
   class PurgeTask implements Runnable   {

      @Override
      public void run() {
         // Only RuntimeException is caught and logged; an exception escaping a
         // scheduleWithFixedDelay task would cancel all later runs.
         try {
            if (_providerLoaderTask != null && !_providerLoaderTask.isDone()) {
               return;
            }
            // Taken once per run, so every queued entry is judged against the same instant.
            long currTime = Calendar.getInstance().getTimeInMillis();
            while (true) {
               if (_log.isDebugEnabled()) {
                  _log.debug("Purging old deleted cache entries ");
               }
               if (_purgeQueue.isEmpty()) {
                  return;
               }
               DeleteInfo info = _purgeQueue.peek();
               long deleteTime = info._deleteTime;
               if ((currTime - deleteTime) <= PURGE_INTERVAL_MSECS) {
                  // we add these ids to the queue in the order they've been deleted.
                  // If we encounter one that is still too recent, then all ids after
                  // that one will be still too recent.
                  return;
               }
               // remove(key, value) succeeds only if the map still holds this exact tombstone
               // object; a create or edit puts a new AuthInfo, so a revived object survives. The
               // queue entry is dropped either way.
               AuthInfo cached = _cache.get(info._id);
               if (cached != null) {
                  // it's possible, although unlikely, that the object was revived by
                  // a create or edit update between the time it was deleted and now;
                  // in the create/edit update case we should not be evicting it from
                  // the cache
                  if (cached._isDeleted && _cache.remove(info._id, cached)) {
                     if (_log.isDebugEnabled()) {
                        _log.debug("Purged from auth cache: " + info._id);
                     }
                  }
               }
               _purgeQueue.remove();
            }
         } catch (RuntimeException e) {
            if (_log.isErrorEnabled()) {
               _log.error(e);
            }
         }
      }
   }

   private Store _store;
   private SessionPool _sessionPool;
   private  SsoPrincipalFactory _ssoPrincipalFactory;
   private PreparedQuery _authCacheQuery;
   private PreparedQuery _rfQuery;
   private PreparedQuery _entitiesAuthCacheQuery;
   private PreparedQuery _authCacheQueryForSingleDocument;
   private PreparedQuery _getPermissionsForSingleDocument;
   /**
    * Keyed by URL-encoded object id, holding both live entries and tombstones. It is created in
    * init, so lookups made before init throw NullPointerException.
    */
   private ConcurrentHashMap<String, AuthInfo> _cache;
   /**
    * Only the initial capacity given to the ConcurrentHashMap in init; the map grows past it.
    */
   private int _size = 5000;
   /**
    * Initial delay and period, in seconds, between PurgeTask runs.
    */
   private final static long POLL_INTERVAL_SECS = 30;
   /**
    * Age of 120,000 ms that a tombstone must exceed before PurgeTask removes it.
    */
   private final static long PURGE_INTERVAL_MSECS = 2 * 60 * 1000;
   private static final String AUTH_CACHE_QUERY_NAME = "AuthCacheQuery";
   private final static String ENTITIES_AUTH_CACHE_QUERY_NAME = "EntitiesAuthCacheQuery";
   private final static String ENTITIES_AUTH_CACHE_QUERY_FOR_SINGLE_DOCUMENT_NAME
         = "EntitiesAuthCacheQueryForSingleDocument";
   private static final String ROOT_FOLDER_QUERY_NAME = "RootFolderQuery";
   private AuthorizationConfig _authConfig;
   /**
    * Maps provider uuid to a ProviderInfo holding the encoded root. It is filled at init, on
    * provider registration and when a feed reveals the root, and emptied for a provider on
    * unregister or reset. While a provider is missing here, getObjectAuthInfo returns null for its
    * entries whose parents are still the placeholder.
    */
   private final Map<String, ProviderInfo> _infos = new ConcurrentHashMap<String, ProviderInfo>();
   private InvalidationCallback _callback;
   private AuthQueryHandlerRegistry _authQueryHandlerRegistry;
   private UnResolvedEntitiesProcessor _unResolvedEntitiedProcessor;

   /**
    * Set by initializeCache; volatile so that isInitialized sees it from other threads.
    */
   private volatile boolean _initialized = false;

   /**
    * Has an effect only when called before init.
    */
   public void setCacheSize(int size) {
      _size = size;
   }

   @Override
   public void setInvalidationCallback(InvalidationCallback callback) {
      _callback = callback;
   }

   /**
    * Tells the registered InvalidationCallback that the id's cached authorization data changed;
    * does nothing when no callback is set.
    */
   private void invalidate(String id) {
      if (_callback == null) {
         return;
      }
      _callback.invalidate(id);
   }

   /**
    * Order matters here. The cache map and prepared queries (which also register the "vpx"
    * handler) must exist before the first load uses them, and the processor must exist because
    * loading queues unresolved ids into it. The store listener factory is added last, so the store
    * gets change listeners only after the initial load. Any failure outside the load itself is
    * rethrown as AuthorizationException.
    */
   public void init() throws AuthorizationException
   {
      try {
         _cache = new ConcurrentHashMap<String, InMemoryAuthCache.AuthInfo>(
                  _size);
         // prepare the authorization cache query
         loadPreparedQueries();

         // Built here from the two limits, so setMaxUnresolvedEntitiesHandled and
         // setUnResolvedEntitiesMaxRetries count only if called earlier; a retry count of zero
         // makes LinkedBlockingDeque reject its capacity.
         _unResolvedEntitiedProcessor = new UnResolvedEntitiesProcessor(_unResolvedEntitiesMaxRetries, _maxUnresolvedEntitiesHandled);

         // Load failures are logged and swallowed so that init still schedules purging and
         // registers the listener factory; initializeCache marks the cache initialized even then.
         try {
            initializeCache();
         } catch (Throwable t) {
            if (_log.isErrorEnabled()) {
               _log.error("Caught unexpected exception:", t);
            }
         }

         // Fixed delay, so a slow purge never overlaps the next one.
         _executor.scheduleWithFixedDelay(new PurgeTask(), POLL_INTERVAL_SECS,
               POLL_INTERVAL_SECS, TimeUnit.SECONDS);

         // Let the authorization change monitor know which factory
         // should it use to listen on changes.
         _store.addDocumentChangeListenerFactory("authCache", this);
      } catch(Exception e) {
         throw new AuthorizationException(e);
      }
   }

   /**
    * Only stops the scheduler, ending future PurgeTask runs.
    */
   public void shutdown() {
      _executor.shutdown();
   }


   /**
    * Delegates to fetchSelectedProviders with the full provider list.
    */
   private void fetchVpxInfo(List<ProviderConfiguration> configs) throws StoreException {
      fetchSelectedProviders(configs);
   }

   /**
    * Builds a ProviderInfo for each provider not yet in _infos. A provider whose handler or root
    * cannot be found is left out, so its entries load under DUMMY_ROOT.
    */
   private void fetchSelectedProviders(List<ProviderConfiguration> configs) throws StoreException {
      for (ProviderConfiguration config: configs) {
         if (_infos.containsKey(config.getProviderUuid())) {
            continue;
         }

         ProviderInfo info = newProviderInfo(config);
         if (info != null) {
            _infos.put(config.getProviderUuid(), info);
         }
      }
   }

   /**
    * Returns a ProviderInfo with the encoded root from the product's handler. It returns null when
    * no handler is registered for the product, or when fetchRoot fails or finds nothing; query and
    * store errors are logged, not thrown.
    */
   private ProviderInfo newProviderInfo(ProviderConfiguration config) {
      ProviderInfo info = new ProviderInfo(config);
      ProviderAuthQueryHandler handler = _authQueryHandlerRegistry
            .getProviderQueryHandler(config.getProduct());
      if (handler == null) {
         return null;
      }

      String root = null;
      try {
         // For the "vpx" handler this runs _rfQuery against the provider's library and URL-encodes
         // the first result.
         root = handler.fetchRoot(info);
      } catch (QueryException e) {
         _log.fatal("Error occured running query for fetching root."
               + config.getProviderUuid() + " in product "
               + config.getProduct());
      } catch (StoreException e) {
         _log.fatal("Could not load info for provider "
               + config.getProviderUuid() + " in product "
               + config.getProduct());
      }

      if (root == null) {
         _log.warn("Could not locate root for provider " + config.getProviderUuid());
         return null;
      }

      info.setRoot(root);

      return info;
   }

   // Sets up queries
   private void loadPreparedQueries() throws QueryCompositionException {
      // Composes the query texts from _authConfig, prepares each one once on the store, and
      // registers the "vpx" handler, whose methods close over these prepared queries; the queries
      // must be prepared before the handler is used.
      try {
         ComposedQueries queries = Queries.getComposedQueries(_authConfig);
         _authCacheQuery = _store.createPreparedQuery(queries.getAuthCacheQuery(),
                 AUTH_CACHE_QUERY_NAME);
         _entitiesAuthCacheQuery = _store.
                 createPreparedQuery(queries.getEntitiesAuthCacheQuery()
                 , ENTITIES_AUTH_CACHE_QUERY_NAME);
         _authCacheQueryForSingleDocument = _store
               .createPreparedQuery(queries.getAuthCacheQueryForSingleDoc(),
                       ENTITIES_AUTH_CACHE_QUERY_FOR_SINGLE_DOCUMENT_NAME);

         // Selects every vim25:permission element in the documents it runs against; used for
         // single-library permission fetches.
         _getPermissionsForSingleDocument = _store.createPreparedQuery("declare namespace vim25=\"urn:vim25\";\n //vim25:permission",
                 "VPX_XQUERY_PERMISSIONS");
         _rfQuery = _store.createPreparedQuery(queries.getRootObjectQuery(),
                  ROOT_FOLDER_QUERY_NAME);


         // Handler for product "vpx": it supplies the root, the initial load, the permissions, and
         // the change listener that turns document changes into cache updates.
         _authQueryHandlerRegistry.registerProviderQueryHandler("vpx", new ProviderAuthQueryHandler() {

            // One factory shared by the handler; each call builds a listener bound to one
            // provider's uuid and product.
            private final ChangeListenerFactory _changeListenerFactory = new ChangeListenerFactory() {

               @Override
               public ChangeListener newChangeListener(Store store,
                     final ProviderConfiguration configuration) {
                  return new AbstractChangeListener(configuration.getProviderUuid(),
                        configuration.getProduct()) {

                     // Returns true when the document's property-group metadata shows a change at
                     // docGeneration in parent, parentFolder or resourcePool, or in config for a
                     // secondary VM as checked below; other property changes return false.
                     @Override
                     protected boolean isInvalidated(MinetraDocumentIf doc,
                           long docGeneration) {
                        MinetraMetadataMapIf metadata = doc.getMetadata();

                        if (isFaultToterantVmChanged(doc, docGeneration, metadata)) {
                           return true;
                        }

                        return isPropertyChanged(docGeneration, "pg-{urn:vim25}parent", metadata)
                                    || isPropertyChanged(docGeneration, "pg-{urn:vim25}parentFolder", metadata)
                                    || isPropertyChanged(docGeneration, "pg-{urn:vim25}resourcePool", metadata)  ;
                     }

                     // True only for a VirtualMachine document whose config/ftInfo element has
                     // xsi:type FaultToleranceSecondaryConfigInfo and whose config property group
                     // changed at docGeneration; each missing step returns false.
                     private boolean isFaultToterantVmChanged(
                           MinetraDocumentIf doc, long docGeneration,
                           MinetraMetadataMapIf metadata) {
                        MinetraNodeIf firstChild = doc.getFirstChild();
                        if (!"urn:vim25".equals(firstChild.getNamespaceURI())
                              || !"VirtualMachine".equals(firstChild.getLocalName())) {
                           return false;
                        }

                        MinetraElementIf config = firstChild.getFirstChildElementByNameNS("config", "urn:vim25");

                        if (config == null) {
                           return false;
                        }

                        MinetraElementIf ftInfo = config.getFirstChildElementByNameNS("ftInfo", "urn:vim25");

                        if (ftInfo == null)
                           return false;

                        MinetraAttrIf type = ftInfo.getAttributeNodeNS("http://www.w3.org/2001/XMLSchema-instance", "type");

                        if (type == null) {
                           return false;
                        }

                        String textContent = type.getTextContent();

                        if (!"FaultToleranceSecondaryConfigInfo".equals(textContent)) {
                           return false;
                        }

                        return isPropertyChanged(
                              docGeneration,
                              "pg-{urn:vim25}config",
                              metadata);
                     }

                     // Creates and edits take the same path: the single-document query is rerun
                     // and its first result parsed.
                     @Override
                     protected Update internalGetEditedUpdate(
                           MinetraDocumentIf doc, String root) {
                        return getUpdateInternal(doc, root);
                     }

                     @Override
                     protected Update internalGetCreateUpdate(
                           MinetraDocumentIf doc, String root) {
                        return getUpdateInternal(doc, root);
                     }

                     // Runs the single-document auth query with docpath bound to the document's
                     // full path in its owner library, and parses only the first result. It queues
                     // the id for later resolution when no resolved id came back, and returns null
                     // when the query yields nothing.
                     private Update getUpdateInternal(MinetraDocumentIf doc,
                           String root) {
                        MinetraXQueryQueryIf query = _authCacheQueryForSingleDocument.
                                getCompiledQuery().createQuery(doc.getOwnerLibrary());
                        // docpath is the only variable the single-document query receives.
                        query.setVariable("docpath", doc.getFullPath());

                        @SuppressWarnings("unchecked")
                        Iterator<? extends MinetraXQueryValueIf> iterator = query.execute();
                        Update update = null;
                        if (iterator.hasNext()) {
                           update = parseUpdate(iterator.next(),
                                         configuration.getProviderUuid(), root);

                           // if not resolved, will try to resolve later
                           if ( update != null && update._info._resolvedId == null) {
                              _unResolvedEntitiedProcessor.addUnresolvedEntity(update._info._id);
                           }

                        }
                        return update;
                     }

                     // Returns the URL-encoded xlink:href of ServiceInstance/content/rootFolder
                     // when doc is that root document, otherwise null. The encoding matches the
                     // form getIdOrHref stores in _cache, so the value can be compared with cached
                     // ids.
                     @Override
                     public String ifRootDocGetId(MinetraDocumentIf doc) {
                        if (doc == null) {
                           return null;
                        }
                        MinetraNodeIf firstChild = doc.getFirstChild();
                        if (!"urn:vim25".equals(firstChild.getNamespaceURI())
                              || !"ServiceInstance".equals(firstChild.getLocalName())) {
                           return null;
                        }

                        MinetraElementIf content = firstChild.getFirstChildElementByNameNS("content", "urn:vim25");
                        if (content == null) {
                           return null;
                        }

                        MinetraElementIf rootFolder = content.getFirstChildElementByNameNS("rootFolder", "urn:vim25");
                        if (rootFolder == null) {
                           return null;
                        }

                        MinetraAttrIf xlink = rootFolder.getAttributeNodeNS("http://www.w3.org/1999/xlink", "href");
                        if (xlink == null) {
                           return null;
                        }

                        // get the value.
                        String textContent = xlink.getTextContent();

                        //encode the value
                        String result = null;
                        try {
                           // UTF-8 is always supported by the platform, so the catch only converts
                           // the checked exception.
                           result = URLEncoder.encode(textContent, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                           throw new IllegalStateException(e);
                        }

                        return result;
                     }
                  };
               }
            };

            // Runs the root object query on the provider's library and returns null when it yields
            // no result, otherwise the first result as an encoded string. The iterator is closed
            // on every path.
            @Override
            public String fetchRoot(ProviderInfo info) throws QueryException,
                  StoreException {
               QueryResultIterator iterator = _store.query(_rfQuery, null,
                        info.getLibraryPath(), null, _store.getProviderPool());

               try {
                  if (!iterator.hasNext()) {
                     if (_log.isDebugEnabled()) {
                        _log.debug("Root object not found");
                     }
                     return null;
                  }

                  return URLEncoder.encode(iterator.next().asString(), "UTF-8");
               } catch (UnsupportedEncodingException e) {
                  // won't happen
                  throw new IllegalStateException (e);
               } finally {
                  iterator.close();
               }
            }

            // Streams each result of the auth cache query for the provider's library ("/" +
            // product + "/" + uuid) through parseUpdate into function, queuing non-deleted entries
            // that lack a resolved id. The count logged in finally covers the records processed
            // before any failure.
            @Override
            public void loadCache(ProviderConfiguration config,
                  long generation, String root,
                  ProcessUpdateFunction function) throws QueryException,
                  StoreException {
               // The generation is bound as a string to the query's generation variable.
               QueryResultIterator iterator = _store.query(_authCacheQuery,
                        getVariables(VAR_GEN, Long.toString(generation)),
                        getLibPath(config), null,
                        _store.getProviderPool());
               int totalRecordsProcessed = 0;
               try {
                  while (iterator.hasNext()) {
                     MinetraXQueryValueIf value = iterator.next();
                     // parseUpdate defaults missing parents to root, so the load must pass either
                     // the provider's root or the placeholder.
                     Update update = parseUpdate(value, config.getProviderUuid(), root);

                     // if not resolved, will try to resolve later
                     if (!UPDATE_TYPE_DELETED.equals(update._type) &&
                           update._info._resolvedId == null ) {
                        _unResolvedEntitiedProcessor.addUnresolvedEntity(update._info._id);
                     }

                     function.process(update);
                     totalRecordsProcessed++;
                  }
               } finally {
                  iterator.close();
                  if (QueryPerfLogger.getLog().isInfoEnabled()) {
                     QueryPerfLogger.getLog().info(
                           "Total objects loaded for VPX provider " + config.getProviderUuid()
                          + " are " + totalRecordsProcessed);
                  }
               }
            }

            // Both permission methods delegate to FetchPermissions.VPX_SRM; this one passes the
            // prepared permission query, the principal factory and the library path.
            @Override
            public List<Permission> getPermissions(Store store,
                  String product, String libPath)
                  throws AuthorizationException {
               return FetchPermissions.VPX_SRM.getPermissions(
                     _getPermissionsForSingleDocument,
                     _ssoPrincipalFactory,
                     store, product, libPath);
            }

            @Override
            public ChangeListenerFactory getChangeListenerFactory() {
               return _changeListenerFactory;
            }

            @Override
            public List<Permission> getPermissionFromDoc(MinetraDocumentIf doc) {
               return FetchPermissions.VPX_SRM.getPermissionFromDoc(doc,
                     "vpx");
            }

         });
      } catch (QueryException e) {
         // Both checked failure kinds are wrapped, so init sees a single
         // QueryCompositionException.
         throw new QueryCompositionException(e);
      } catch (StoreException e) {
         throw new QueryCompositionException(e);
      }
   }

   // Execute initialization query to populate cache
   private void initializeCache() {
      // Loads the provider roots and then each provider's entries, logging every failure. The
      // finally block sets _initialized and fires the callback on the first call only, even when
      // loading stopped early.
      try {
         // get all the providers
         List<ProviderConfiguration> configs = null;
         try {
            // A store failure leaves configs null, which ends the load with no entries.
            configs = _store.getProvider();
         } catch (StoreException e) {
            _log.warn("Could not load registered providers from.", e);
         }

         if (configs == null) {
            return;
         }

          try {
              fetchVpxInfo(configs);
          } catch (StoreException e) {
              _log.warn("Could fetch providers information.", e);
          }

         // Some providers lacked a root; their entries still load, with DUMMY_ROOT as the parent
         // placeholder.
         if (_infos.isEmpty() && !configs.isEmpty()) {
            _log.warn("Some providers root document could not be loaded.");
         }


         // iterate through all providers and bring the cache up to date
         processProviders(configs);
      } finally {
         if (!_initialized) {
            if (_log.isInfoEnabled()) {
               _log.info("Authorization cache initialized");
            }
            _initialized = true;
            _initCallback.initialized();
         }
      }
   }


   /**
    * Loads each provider in turn, starting from generation 0. A failing provider is logged and the
    * loop moves on to the next, and the total elapsed milliseconds are logged even on error.
    */
   private void processProviders(List<ProviderConfiguration> configs) {
      long timeTaken = System.currentTimeMillis();
      try {
         for (ProviderConfiguration config : configs) {

            long generation = 0;

            if (_log.isInfoEnabled()) {
               _log.info("Store generation changed; checking auth cache");
            }
            try {
               handleUpdatedObjects(generation, config);
            } catch (StoreException e) {
               _log.fatal("Could not load proivder "
                     + config.getProviderUuid() + " product "
                     + config.getProduct() + " data. ", e);
            } catch (QueryException e) {
               _log.fatal("Error occured executing query to load loading provider "
                     + config.getProviderUuid() + " product "
                     + config.getProduct() + " data. ", e);
            }
         }
      } finally {
         timeTaken = System.currentTimeMillis() - timeTaken;
         if (QueryPerfLogger.getLog().isInfoEnabled()) {
            QueryPerfLogger.getLog().info(
                  "Time taken to load all " + configs.size()  + " providers was "
                        + timeTaken + "ms.");
         }
      }
   }

   /**
    * Looks up the handler by product and loads the provider's entries through
    * processUpdateWhileInit, passing the known encoded root or the DUMMY_ROOT instance. Query and
    * store errors are logged and end this provider only.
    */
   private void handleUpdatedObjects(long currGen, ProviderConfiguration config)
         throws StoreException, QueryException {
      ProviderAuthQueryHandler queryHandler = _authQueryHandlerRegistry.getProviderQueryHandler(config.getProduct());
      if (queryHandler == null){
         _log.info("Could not find update query handler for provider " + config.getProviderUuid());
         return;
      }

      ProviderInfo info = _infos.get(config.getProviderUuid());
      final String root;
      if (info == null) {
         root = DUMMY_ROOT;
      } else {
         root = info.getRoot();
      }

      long timeTaken = System.currentTimeMillis();
      try {
         queryHandler.loadCache(config, currGen, root, new ProcessUpdateFunction() {

            @Override
            public void process(Update update) {
               processUpdateWhileInit(update);
            }
         });
      }  catch (QueryException e) {
         _log.fatal("Query execution error occured loading data for provider "
               + config.getProviderUuid(), e);
         return;
      } catch (StoreException e) {
         _log.fatal( "Store execution error occured loading data for provider "
               + config.getProviderUuid(), e);
         return;
      }  finally {
         timeTaken = System.currentTimeMillis() - timeTaken;
         if (QueryPerfLogger.getLog().isInfoEnabled()) {
            QueryPerfLogger.getLog().info(
                  "Time taken to load provider " + config.getProviderUuid()
                        + " of product " + config.getProduct()
                        + " was " + timeTaken + "ms.");
         }

      }

   }

   /**
    * Applies one committed transaction's updates. Deletes leave a tombstone and notify the
    * callback, edits overwrite and notify, and creates overwrite without notifying.
    */
   private void processUpdates(Collection<Update> updates) {
      for (Update update : updates) {
         if (update._type.equals(UPDATE_TYPE_DELETED)) {
            // cache it for a little before we actually remove it
            markForDelete(update._info._id);
            invalidate(update._info._id);
         } else if (update._type.equals(UPDATE_TYPE_EDITED)) {
            _cache.put(update._info._id, update._info);
            invalidate(update._info._id);
         } else {
            _cache.put(update._info._id, update._info);
         }
      }
   }


   /**
    * Unlike processUpdates, this never overwrites: putIfAbsent keeps any entry already present,
    * including a tombstone, and a delete only notifies the callback without writing a tombstone.
    */
   private void processUpdateWhileInit(Update update) {
      // will honor the update only if not found
      if (update._type.equals(UPDATE_TYPE_DELETED)) {
         invalidate(update._info._id);
         // a delete update is not cached
      } else if (update._type.equals(UPDATE_TYPE_EDITED)) {
         // Notifies the callback even when the existing entry was kept.
         _cache.putIfAbsent(update._info._id, update._info);
         invalidate(update._info._id);

      } else {
         _cache.putIfAbsent(update._info._id, update._info);
      }
   }

   /**
    * Replaces the entry with a tombstone holding only the id, so lookups treat the object as gone
    * at once, and queues it for PurgeTask to remove after PURGE_INTERVAL_MSECS. The tombstone has
    * no provider uuid.
    */
   private void markForDelete(String id) {
      AuthInfo a = new AuthInfo();
      a._id = id;
      a._isDeleted = true;
      _cache.put(id, a);
      DeleteInfo d = new DeleteInfo();
      d._deleteTime = Calendar.getInstance().getTimeInMillis();
      d._id = id;
      _purgeQueue.add(d);
   }

   /**
    * Returns the encoded resolved id, or null when the object is missing, tombstoned or
    * unresolved, or when its placeholder parent cannot be replaced because the provider has no
    * ProviderInfo.
    */
   @Override
   public String getAuthObject(String id)
   {
      AuthInfo ai = getObjectAuthInfo(id);
      if (ai == null) {
         return null;
      }
      return ai._resolvedId;
   }

   /**
    * Central lookup used by every query method: tombstones count as absent, and placeholder
    * parents are replaced with the provider root on the way out. Example: with root R known, an
    * entry whose _parent is DUMMY_ROOT gets _parent R, while the entry whose id is R gets both
    * parents cleared so that chains end there.
    */
   private AuthInfo getObjectAuthInfo(String id) {
      AuthInfo ai = _cache.get(id);
      if (ai == null || ai._isDeleted) {
         if (_log.isDebugEnabled()) {
            _log.debug("Object not found or deleted: " + id);
         }
         return null;
      }

      // replace the placeholder root with the provider's actual root
      if (ai._parent == DUMMY_ROOT || ai._altParent == DUMMY_ROOT) {

         // The substitution writes into the cached object itself, so it happens once per entry;
         // while the provider has no ProviderInfo, the object is reported as absent.
         ProviderInfo providerInfo = _infos.get(ai._providerUuid);

         if (providerInfo == null) {
            return null;
         }
         final String root = providerInfo.getRoot();
         // Root entries get no parents, which ends the chain walks and the climb in
         // isDescendantOf.
         if (ai._id.equals(root)) {
            ai._parent = null;
            ai._altParent = null;
         } else {
            if (ai._parent == DUMMY_ROOT) {
               ai._parent = root;
            }
            if (ai._altParent == DUMMY_ROOT) {
               ai._altParent = root;
            }
         }
      }
      return ai;
   }

   // Gets the parent chain of an object
   @Override
   public List<String> getParentChain(String id)
   {
      // Returns the ancestors from the parent up to and including the provider root, excluding id
      // itself. Example: vm-1 with parent f-2, whose parent is R, gives [f-2, R]; an id equal to R
      // gives an empty list. A missing or tombstoned ancestor, or an unknown root, gives null.
      List<String> chain = new LinkedList<String>();
      AuthInfo authInfo = getObjectAuthInfo(id);
      if (authInfo == null) {
         return null;
      }

      String ro = getRootObject(authInfo._providerUuid);
      if (ro == null) {
         return null;
      }

      // persist the chain of parents
      String idToCheck = id;
      while (idToCheck != null && !idToCheck.equals(ro)) {
         // a missing ancestor breaks the chain
         idToCheck = getParent(idToCheck);
         if (idToCheck == null) {
            return null;
         }
         chain.add(idToCheck);
      }
      return chain;
   }

   private String getParent(String id) {
      AuthInfo ai = getObjectAuthInfo(id);
      if (ai == null) {
         return null;
      }
      return ai._parent;
   }

   // Gets the alt parent chain of an object
   @Override
   public List<String> getAltParentChain(String id)
   {
      // Same walk as getParentChain, but over _altParent. An entry whose query result gave a
      // parent but no altparent keeps a null _altParent, so its chain comes back null.
      List<String> chain = new LinkedList<String>();
      AuthInfo authInfo = getObjectAuthInfo(id);
      if (authInfo == null) {
         return null;
      }

      String ro = getRootObject(authInfo._providerUuid);
      if (ro == null) {
         return null;
      }
      String idToCheck = id;
      while (idToCheck != null && !idToCheck.equals(ro)) {
         idToCheck = getAltParent(idToCheck);
         if (idToCheck == null) {
            return null;
         }
         chain.add(idToCheck);
      }

      return chain;
   }


   private String getAltParent(String id) {
      AuthInfo ai = getObjectAuthInfo(id);
      if (ai == null) {
         return null;
      }
      return ai._altParent;
   }

   /**
    * Returns the encoded root stored for the provider, or null when its ProviderInfo is absent.
    */
   public String getRootObject(String providerUuid) {
      ProviderInfo info = _infos.get(providerUuid);
      if (info == null) {
         return null;
      }
      return info.getRoot();
   }


   // Parse results from the authorization cache query
   private Update parseUpdate(MinetraXQueryValueIf value, String providerUuid, String root) {
      // Converts one query result element into an Update. The element name is the update type, the
      // id or href attribute is the object id, and the parent, altparent, resolved and
      // root-element children fill the rest. The product is fixed to "vpx", and
      // adjustParentsAndResolvedId supplies default parents.
      Update update = new Update();
      MinetraNodeIf item = value.asNode();
      update._type = item.getNodeName();
      AuthInfo info = new AuthInfo();
      info._id = getIdOrHref(item, true);
      info._providerUuid = providerUuid;

      // currently only vpx is supported
      info._product = "vpx";
      MinetraNodeListIf nodes = item.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++) {
         MinetraNodeIf node = nodes.item(i);
         String nodename = node.getNodeName();
         if (nodename.equals(UPDATE_PARENT)) {
            info._parent = getIdOrHref(node, true);
         } else if (nodename.equals(UPDATE_ALTPARENT)) {
            info._altParent = getIdOrHref(node, true);
         } else if (nodename.equals(UPDATE_RESOLVED)) {
            info._resolvedId = getIdOrHref(node, true);
         } else if (nodename.equals(UPDATE_ROOT_ELEM_NS)) {
            info._rootElemNamespace = node.getTextContent();
         } else if (nodename.equals(UPDATE_ROOT_ELEM_LOCAL)) {
            info._rootElemLocalName = node.getTextContent();
         }
      }


      // prepare the information collected for the cache
      adjustParentsAndResolvedId(info, update._type, root);
      update._info = info;
      if (_log.isDebugEnabled()) {
         _log.debug("Updating auth cache: " + update);
      }
      return update;
   }

   // reads the id attribute, falling back to xlink:href; optionally URL-encoded
   private String getIdOrHref(MinetraNodeIf node, boolean encode) {
      // Returns null when the node has no attributes, or has neither the queryservice id nor the
      // xlink:href attribute; id is preferred. With encode set, the text is URL-encoded as UTF-8,
      // so "a b/c" becomes "a+b%2Fc"; cached ids and roots all use this encoded form.
      MinetraNamedNodeMapIf nodemap = node.getAttributes();
      if(nodemap.getLength() == 0)
         return null;
      MinetraNamedNodeMapIf attrs = node.getAttributes();
      MinetraNodeIf id = attrs.getNamedItemNS("urn:vmware:queryservice", "id");
      if (id == null)
         id = attrs.getNamedItemNS("http://www.w3.org/1999/xlink", "href");
      if (id == null)
         return null;
      String text = id.getTextContent();
      if (!encode) {
         return text;
      }
      try {
         return URLEncoder.encode(text, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         // not going to happen.
         throw new IllegalStateException(e);
      }
   }

   // adjusts parent information for the cache
   private void adjustParentsAndResolvedId(AuthInfo info, String type, String ro) {
      // Deletes, and the root itself, keep what was parsed. Other objects without a parent get the
      // root, which may be the DUMMY_ROOT instance, as both parent and alt parent. Only a missing
      // parent triggers this, so a reported parent with no altparent leaves _altParent null.
      if (type.equals(UPDATE_TYPE_DELETED)) {
         return;
      }
      // the root object gets no parents
      if (info._id.equals(ro)) {
         return;
      }

      if (info._resolvedId == null && _log.isWarnEnabled()) {
         _log.warn("No resolved ID set for: " + info._id + " will try to resolve this object later."  );
      }

      // no parent object set
      if (info._parent == null) {
         info._parent = ro;
         info._altParent = ro;
      }
   }

   /**
    * Builds a one-entry external variable map for a prepared query.
    */
   private static HashMap<String, String> getVariables(String name, String objectId) {
      HashMap<String, String> variables = new HashMap<String, String>();
      variables.put(name, objectId);
      return variables;
   }

   /**
    * Breadth-first search over both parent and alt-parent links that returns true as soon as an
    * ancestor is in parentIds; objectId itself is not tested.
    */
   @Override
   public boolean isDescendantOf(String objectId, Set<String> parentIds) {

      // Traverse ancestor chain of object ID with parent
      // chain and alt parent chain. Check if any ID belong
      // to parent set or not?

      AuthInfo authInfo = getObjectAuthInfo(objectId);
      if (authInfo == null) {
         //objectId does not exist-break here.
         return false;
      }

      // set of visited IDs
      Set<String> visited = new HashSet<String>();
      Queue<String> queue = new LinkedList<String>();
      queue.add(objectId);
      // Because the root is marked visited in advance, it is never queued or matched: a parentIds
      // holding only the root yields false, and the search stops climbing there.
      visited.add(getRootObject(authInfo._providerUuid));

      // Reused buffer for the two parent links of the entry being expanded.
      String[] ids = {null, null};

      String next;
      while ((next = queue.poll()) != null) {
         // visited stops an id reached through both parent and alt-parent links, or through a
         // cycle, from being expanded twice.
         if (!visited.add(next)) {
            // already visited
            continue;
         }

         authInfo = getObjectAuthInfo(next);
         if (authInfo == null) {
            // object does not exist at this point
            continue;
         }

         // Example: for vm-1 with parent f-2 and alt parent p-3, parentIds {p-3} returns true
         // while vm-1 itself is being expanded.
         ids[0] = authInfo._parent;
         ids[1] = authInfo._altParent;

         for (String id: ids) {
            if (id == null || visited.contains(id)) {
               continue;
            }

            if (parentIds.contains(id)) {
               return true;
            }

            queue.add(id);
         }

      }

      return false;
   }

   public boolean isInitialized() {
      return _initialized;
   }

   public void setStore(Store store) {
      _store = store;
   }

   public void setSessionPool(SessionPool pool) {
      _sessionPool = pool;
   }

   public void setAuthConfig(AuthorizationConfig config) {
      _authConfig = config;
   }

   public void setInitializationCallback(InitializationCallback callback) {
      _initCallback = callback;
   }

   public void setAuthQueryHandlerRegistry(AuthQueryHandlerRegistry authQueryHandlerRegister) {
      _authQueryHandlerRegistry = authQueryHandlerRegister;
   }

   public void setSsoPrincipalFactory(SsoPrincipalFactory ssoPrincipalFactory) {
      _ssoPrincipalFactory = ssoPrincipalFactory;
   }

   /**
    * Read-only view backed by the concurrent map, so it reflects later additions and removals.
    */
   @Override
   public Collection<ProviderInfo> getAllProviderInfo() {
      return Collections.unmodifiableCollection(_infos.values());
   }

   @Override
   public AuthFilterFunction.AuthFilterInfo getAuthFilterInfo(String objectId) {
      AuthInfo authInfo = getObjectAuthInfo(objectId);
      if (authInfo == null) {
         return null;
      }

      // _isDeleted is always false here, because getObjectAuthInfo returns null for tombstones.
      AuthFilterFunction.AuthFilterInfo filterInfo = new AuthFilterFunction.AuthFilterInfo(authInfo._isDeleted,
            authInfo._product, authInfo._rootElemNamespace,
            authInfo._rootElemLocalName);

      return filterInfo;
   }

   public void forceRefresh() throws StoreException, QueryException {
   }

   /**
    * Counts the ids in all of the processor's sets; valid only after init.
    */
   public int getUnresolvedEntitiesCount() {
      return _unResolvedEntitiedProcessor.size();
   }

   public void setMaxUnresolvedEntitiesHandled(int maxUnresolvedEntitiesHandled) {
      _maxUnresolvedEntitiesHandled = maxUnresolvedEntitiesHandled;
   }

   public void setUnResolvedEntitiesMaxRetries(int unResolvedEntitiesMaxRetries) {
      _unResolvedEntitiesMaxRetries = unResolvedEntitiesMaxRetries;
   }


   /**
    * Queries the root again and, on success, replaces the provider's ProviderInfo; it does not
    * touch any listener's _root reference.
    */
   private boolean resolveProvider( ProviderConfiguration providerConfiguration) {

      ProviderInfo info = newProviderInfo(providerConfiguration);

      if (info == null) {
         _log.warn("Could not find root doc for provider " + providerConfiguration.getProviderUuid());
         return false;
      }

      _infos.put(providerConfiguration.getProviderUuid(), info);
      _log.info("Resolved provider provider " + providerConfiguration.getProviderUuid());
      return true;
   }

   /**
    * Retries resolution for ids that were cached without a resolved id. New ids go into
    * _unResolvedEntities, and each run moves that set to the front of a fixed-length deque of
    * maxRetries sets. The run then queries all queued ids, writes the resolved ids it finds into
    * _cache, drops those ids from every set and discards the oldest set. With 10 retries, a set
    * sits at positions 0 through 9 over ten runs and is dropped after the tenth.
    */
   class UnResolvedEntitiesProcessor implements Runnable {

      private final int _maxUnResolvedEntities;
      /**
       * The oldest set is at the tail. The deque always holds maxRetries elements, because each
       * run pairs a removal with an addFirst, and a full LinkedBlockingDeque would reject an extra
       * add.
       */
      private final Deque<Set<String>> _unResolvedEntitiesList;

      /**
       *  Entities collected since the last run.
       */
      private volatile Set<String> _unResolvedEntities
            = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

      /**
       * Fills the deque with immutable empty sets, so that removeFirst and the tail removal always
       * find an element.
       */
      UnResolvedEntitiesProcessor(int maxRetries, int maxUnResolvedEntities) {
         _maxUnResolvedEntities = maxUnResolvedEntities;
         Deque<Set<String>> unResolvedEntitiesList = new LinkedBlockingDeque<Set<String>>(maxRetries);
         for(int i = 0; i< maxRetries; i++) {
            unResolvedEntitiesList.add(Collections.<String>emptySet());
         }
         _unResolvedEntitiesList = unResolvedEntitiesList;
      }

      /**
       * Stores the URL-decoded id, since the resolve query matches raw ids. When the total already
       * reaches the limit, one id is dropped from the oldest non-empty retry set; if only the
       * current set holds ids, the new id is refused instead. Example: with limit 2, x in the
       * oldest set and y in the current set, adding z drops x and keeps y and z.
       */
      void addUnresolvedEntity(String entityId) {
         String id;
         try {
            id = URLDecoder.decode(entityId, "UTF-8");
         } catch (UnsupportedEncodingException e) {
            _log.warn("Invalid entity ID " + entityId + " . Not a properly encoded entity ID.");
            return;
         }

         if (size() >= _maxUnResolvedEntities) {
            String entityDropped = null;
            // Descending iteration starts at the tail, so the oldest set loses an id first; the
            // explicit iterator is needed to remove through it.
            Iterator<Set<String>> descendingIterator = _unResolvedEntitiesList.descendingIterator();
            while(descendingIterator.hasNext()) {
               // not using for each purposefully
               // we try to remove the first encountered
               Iterator<String> iter= descendingIterator.next().iterator();
               if (iter.hasNext()) {
                  entityDropped = iter.next();
                  iter.remove();
                  break;
               }
            }

            // Reached when every deque set is empty and all queued ids are in the current set.
            if (entityDropped == null) {
               _log.warn("Could not handle more than " + _maxUnResolvedEntities
                     + " unresolved entities. This entity " + entityId +
                     " will remain unresolved.");
               return;
            }
            _log.warn("Could not handle more than " + _maxUnResolvedEntities
                  + " unresolved entities. This entity " + entityDropped +
                  " will remain unresolved.");

         }

         _unResolvedEntities.add(id);
      }

      /**
       * Sums the current set and every deque set.
       */
      int size() {
         int result = _unResolvedEntities.size();
         for(Set<String> sl : _unResolvedEntitiesList) {
            if (sl == null) {
               continue;
            }
            result += sl.size();
         }
         return result;
      }

      /**
       * Throwables are logged, so a failed resolution round does not propagate to the feed-update
       * caller.
       */
      @Override
      public void run() {
         try {
            internalRun();
         } catch(Throwable t) {
            _log.warn("Unable to fix unresolved entities.", t);
         }
      }

      /**
       * Synchronized, so that two feed completions cannot rotate the deque at once. Adding ids is
       * not synchronized; the current set is swapped for a fresh one, and ids added after the swap
       * wait for the next run.
       */
      synchronized void internalRun() {
         int size = size();
         if (size == 0) {
            return;
         }

         Set<String> unResolvedEntities = _unResolvedEntities;

         // When nothing new arrived, the empty front set stays, and the rotation below still ages
         // every queued set by one position.
         if (!unResolvedEntities.isEmpty()) {
            _unResolvedEntitiesList.removeFirst();
            _unResolvedEntitiesList.addFirst(unResolvedEntities);
            _unResolvedEntities = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
         }

         // All queued ids from every set, flattened for the bundled query.
         Collection<String> cols = CollectionsUtil.concat(_unResolvedEntitiesList);

         _log.info("Trying to resolve " + size + " entities.");

         // pull unresolved entities
         Map<String, String> entities = pullEntities(cols);

         // resolve and put back in the cache.
         resolveEntities(entities);

         // Must follow resolveEntities, which reads the same map.
         removeThatIsResolved(entities);

         size = size();
         _log.info("Entities left unresolved: " + size);
      }

      /**
       * Handles the tail (oldest) set first: its resolved ids are removed, any that remain are
       * logged as given up, and the set is discarded. The remaining sets just lose their resolved
       * ids. An empty set is then pushed at the front, and the next run's removeFirst replaces it.
       */
      private void removeThatIsResolved(Map<String, String> entities) {
         Iterator<Set<String>> iter = _unResolvedEntitiesList.descendingIterator();

         Set<String> ids = iter.next();
         removeEntitiesThatAreResolved(entities, ids);

         // report what is left unresolved in the last set
         if (!ids.isEmpty()) {
            StringBuilder sb = new StringBuilder("Could not resolve these entities: ");
            for(String id : ids){
               sb.append(id).append(" ");
            }
            _log.warn(sb.toString());
         }

         // remove the last set
         iter.remove();

         // every other prior set, simply remove that tried
         while (iter.hasNext()) {
            ids = iter.next();
            removeEntitiesThatAreResolved(entities, ids);
         }

         // put an empty set in the front
         _unResolvedEntitiesList.addFirst(Collections.<String>emptySet());
      }


      /**
       * Map keys are raw ids, so each is re-encoded to find its cache entry, and a missing or
       * purged entry is skipped. The resolved id is written into the cached object and the
       * callback is notified.
       */
      private void resolveEntities(Map<String, String> entities) {
         for(Map.Entry<String, String> entry : entities.entrySet() ) {
            String key;
            try {
               key = URLEncoder.encode(entry.getKey(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
               // should not happen
               continue;
            }
            AuthInfo info = _cache.get(key);
            if (info == null) {
               // object possibly went away
               continue;
            }

            info._resolvedId = entry.getValue();
            _cache.put(key, info);
            invalidate(info._id);
         }
      }


      /**
       * Removes from ids every id that is a key in entities; the immutable empty sets never reach
       * remove because they have no elements.
       */
      private void removeEntitiesThatAreResolved(
            Map<String, String> entities,
            Set<String> ids) {
         Iterator<String> iter = ids.iterator();
         while(iter.hasNext()) {
            if (entities.containsKey(iter.next())) {
               iter.remove();
            }
         }
      }

      /**
       * Queries the "/vpx" library in bundles built by CollectionsUtil.getBundle with BUNDLE_SIZE,
       * binding each bundle iterator to the ids variable. It maps each raw entity id to its
       * encoded resolved id and leaves out results with no resolved id. A closed store ends all
       * bundles for this run; other errors skip only the failing bundle.
       */
      private Map<String, String> pullEntities(Collection<String> cols) {
         Map<String, String> entitiesFound = new HashMap<String, String>();
         int i = 0;
         for (@SuppressWarnings("unchecked")
              Iterator<String> bundle : CollectionsUtil.getBundle(cols,
               BUNDLE_SIZE)) {
            QueryResultIterator iterator = null;
            _log.info("Trying to resolve " + ++i + " bundle of size " + BUNDLE_SIZE);
            try {
               iterator = _store
                     .query(_entitiesAuthCacheQuery,
                            Collections.singletonMap("ids", (Iterator<?>)bundle),
                            "/vpx", null,
                           _store.getProviderPool());

               while (iterator.hasNext()) {
                  MinetraXQueryValueIf value = iterator.next();
                  // pull the ID, and the resolved ID
                  MinetraNodeIf item = value.asNode();
                  // need the raw (decoded) ID
                  String entityId = getIdOrHref(item, false);
                  MinetraNodeIf children[] = item.getChildren();
                  for (MinetraNodeIf node : children) {
                     String nodename = node.getNodeName();
                     if (nodename.equals(UPDATE_RESOLVED)) {
                        // need encoded ID
                        String resolvedId = getIdOrHref(node, true);
                        if (resolvedId != null) {
                           entitiesFound.put(entityId, resolvedId);
                        }
                     }
                  }
               }
               _log.info("Resolved entities from " + i + " bundle");
            } catch (StoreClosedException e) {
               // the store has been stopped, we will try next time
               _log.warn("Exception occured trying to fix unresolved enttites for "
                     + i + " bundle" , e);
               // The remaining ids stay queued and are tried on the next run.
               break;
            } catch ( Exception e) {
               _log.warn("Exception occured trying to fix unresolved enttites for "
                     + i + " bundle" , e);
               // skip the rest of this bundle
               while(bundle.hasNext()) {
                  bundle.next();
               }
            } finally {
               if (iterator != null) {
                  iterator.close();
               }
            }
         }
         return entitiesFound;
      }

   }

   /**
    * Called by the store for each provider. Returns null when no handler exists for the product;
    * otherwise wraps the handler's listener so that feed updates and transactions reach this
    * cache.
    */
   public DocumentChangeListener newChangeListener(ProviderConfiguration providerConfiguration) {
      ProviderAuthQueryHandler handler = _authQueryHandlerRegistry.getProviderQueryHandler(providerConfiguration.getProduct());
      if (handler == null) {
         _log.warn("There  is not cache handler registered for providers of product "
               + providerConfiguration.getProduct());
         return null;
      }
      ChangeListener changeListener = handler.getChangeListenerFactory().newChangeListener(_store, providerConfiguration);
      return new DocumentChangeListenerImpl(changeListener, providerConfiguration);
   }

   /**
    * Example: product "vpx" and uuid u give "/vpx/u".
    */
   private String getLibPath(ProviderConfiguration config) {
      String libPath = "/" +  config.getProduct() + "/" + config.getProviderUuid();
      return libPath;
   }

   /**
    * Per-provider listener whose _root reference is shared with every transaction it starts, so a
    * root found in one transaction is seen by later ones.
    */
   private class DocumentChangeListenerImpl implements DocumentChangeListener {
      private final String _id;
      private final ChangeListener _changeListener;
      private final ProviderConfiguration _providerConfiguration;
      /**
       * Starts as the DUMMY_ROOT instance and is compared by reference; it is replaced either by
       * feedUpdateStarted or by the compareAndSet in TryToFixRootTransaction.
       */
      private final AtomicReference<String> _root = new AtomicReference<String>(DUMMY_ROOT);

      DocumentChangeListenerImpl(ChangeListener changeListener, ProviderConfiguration providerConfiguration) {
         _providerConfiguration = providerConfiguration;
         _changeListener = changeListener;
         _id = "UpdaingCacheForProvider_" + providerConfiguration.getProviderUuid();
      }

      /**
       * After a feed, runs one unresolved-entity round on this thread, only for product "vpx"
       * (case-insensitive), then queries the root if it is still unknown.
       */
      public void feedUpdateDone() throws StoreException {
         if (_log.isInfoEnabled()) {
            _log.info("Done processing feed update for " + _providerConfiguration.getProviderUuid());
         }

         // Resolve unresolved entities
         ProviderConfiguration providerConfiguration = _providerConfiguration;
         if ("vpx".equalsIgnoreCase(providerConfiguration.getProduct())) {
            if (_log.isInfoEnabled()) {
               _log.info("Processing unresolved entities " + _providerConfiguration.getProviderUuid());
            }
            _unResolvedEntitiedProcessor.run();
         }

         // Fix provider
         if (_root.get() == DUMMY_ROOT) {
            if (_log.isInfoEnabled()) {
               _log.info("Processing unresolved provider " + _providerConfiguration.getProviderUuid());
            }
            // resolveProvider updates only _infos; _root keeps DUMMY_ROOT until feedUpdateStarted
            // copies the root at the next feed.
            if (resolveProvider(providerConfiguration)) {
               _log.warn("This should have been resolved while processing feed documents.");
            }
         }
      }

      /**
       * Copies the known root into _root before the feed's transactions start; when no
       * ProviderInfo exists, _root keeps its current value.
       */
      public void feedUpdateStarted() throws StoreException {
         ProviderInfo info = _infos.get(_providerConfiguration.getProviderUuid());
         if (info != null) {
            _root.set(info.getRoot());
         }
      }

      public String getId() {
         return _id;
      }

      /**
       * While the root is unknown, transactions are wrapped so that root documents seen in them
       * can set it.
       */
      public Transaction startTransaction(String sessionName) {
         StoreFactory.Transaction transaction = new TransactionImpl(_changeListener, _root, _id, sessionName);
         if (_root.get() == DUMMY_ROOT) {
            return new TryToFixRootTransaction(transaction, _root, _changeListener, _providerConfiguration);
         } else {
            return transaction;
         }
      }
   }

   /**
    * Buffers one transaction's updates and applies them to the cache only on commit; rollback
    * discards them.
    */
   private class TransactionImpl implements Transaction {

      private final ChangeListener _changeListener;
      private final AtomicReference<String> _root;
      private final String _id;
      /**
       * Keyed by object id, so the last change to an id within a transaction wins: a create
       * followed by a delete applies only the delete.
       */
      private final Map<String, Update> _updates = new HashMap<String, Update>();

      public TransactionImpl(ChangeListener changeListener,
            AtomicReference<String> root, String id, String sessionName) {
         _changeListener = changeListener;
         _root = root;
         _id = id + "-" + sessionName;
      }

      @Override
      public void rollback() {
         reset();
      }

      @Override
      public String getId() {
         return _id;
      }

      @Override
      public void documentEdited(MinetraDocumentIf doc) {
         // Reads the shared root at each event, so a root set by an earlier commit is used at
         // once.
         Update update = _changeListener.getEditUpdate(doc, _root.get());
         if (update != null) {
            _updates.put(update._info._id, update);
         }
      }

      @Override
      public void documentDeleted(MinetraDocumentIf doc) {
         // Delete updates need no root.
         Update update = _changeListener.getDeleteUpdate(doc);
         if (update != null) {
            _updates.put(update._info._id, update);
         }
      }

      @Override
      public void documentCreated(MinetraDocumentIf doc) {
         Update update = _changeListener.getCreateUpdate(doc, _root.get());
         if (update != null) {
            _updates.put(update._info._id, update);
         }
      }

      @Override
      public void commit() {
         processUpdates(_updates.values());
         reset();
      }


      private void reset() {
         _updates.clear();
      }

   }
   /**
    * Wrapper used while the provider root is unknown. It forwards every event to the wrapped
    * transaction, remembers the id of any root document seen in a create or edit, and publishes
    * that root after the wrapped commit.
    */
   private class TryToFixRootTransaction implements Transaction {
      private final Transaction _transaction;
      private final String _id;
      private final AtomicReference<String> _root;
      private final ChangeListener _changeListener;
      private final ProviderConfiguration _providerConfiguration;
      /**
       * Root id seen since the last commit or rollback; both clear it.
       */
      private String _resolvedRoot = null;


      public TryToFixRootTransaction(Transaction transaction,
            AtomicReference<String> root, ChangeListener changeListener,
            ProviderConfiguration providerConfiguration) {
         _transaction = transaction;
         _id =  "Fix_Root_" + _transaction.getId();
         _root = root;
         _changeListener = changeListener;
         _providerConfiguration = providerConfiguration;

      }

      /**
       * Updates in this commit were built with DUMMY_ROOT as the root; getObjectAuthInfo replaces
       * the placeholder once _infos holds the new root.
       */
      @Override
      public void commit() throws StoreException {
         _transaction.commit();
         resolveProvider();
         _resolvedRoot = null;
      }

      @Override
      public void documentCreated(MinetraDocumentIf doc) {
         _transaction.documentCreated(doc);
         ifRootDocSetRoot(doc);
      }

      /**
       * Deletes are only forwarded; a deleted root document does not set the root.
       */
      @Override
      public void documentDeleted(MinetraDocumentIf doc) {
         _transaction.documentDeleted(doc);
      }

      @Override
      public void documentEdited(MinetraDocumentIf doc) {
         _transaction.documentEdited(doc);
         ifRootDocSetRoot(doc);
      }

      @Override
      public String getId() {
         return _id;
      }

      @Override
      public void rollback() {
         _transaction.rollback();
         _resolvedRoot = null;
      }

      private void ifRootDocSetRoot(MinetraDocumentIf doc) {
         if (_root.get() != DUMMY_ROOT ) {
            // already resolved, no need
            return;
         }
         // Delegates the root-document test to the handler's listener; for "vpx" it returns the
         // encoded rootFolder reference.
         String id = _changeListener.ifRootDocGetId(doc);
         if (id == null) {
            return;
         }
         _resolvedRoot = id;
      }

      /**
       * compareAndSet compares references, so it succeeds only while _root still holds the
       * DUMMY_ROOT instance; among concurrent transactions, only the first to commit publishes its
       * root. The ProviderInfo is then built directly, without a query.
       */
      private void resolveProvider() {
         if (_resolvedRoot == null) {
            return;
         }

         // check if we were able to update the root
         if (!_root.compareAndSet(DUMMY_ROOT, _resolvedRoot)) {
            // somebody set it before...quit
            return;
         }

         // and update the root in the provider list
         if (_log.isInfoEnabled()) {
            _log.info("Found root object " + _resolvedRoot
                  + " for " + _providerConfiguration.getProviderUuid() +
                  " of product " + _providerConfiguration.getProduct());
         }
         ProviderInfo info = new ProviderInfo(_providerConfiguration);

         info.setRoot(_resolvedRoot);

         _infos.put(_providerConfiguration.getProviderUuid(), info);
         _log.info("Resolved provider " + _providerConfiguration.getProviderUuid());
      }
   }

   /**
    * Keeps _infos and _cache in step with provider registration changes; unregister and reset are
    * handled identically.
    */
   private final ProviderLifeCycleListener _providerLifeCycleListener = new ProviderLifeCycleListener() {

      // Fetches the root by query; a provider whose root cannot be found is not recorded.
      public void providerRegistered(ProviderConfiguration providerConfiguration) {
         ProviderInfo info = newProviderInfo(providerConfiguration);
         if (info == null) {
            return;
         }
         _infos.put(providerConfiguration.getProviderUuid(), info);
      }

      public void providerUnregistered(
            ProviderConfiguration providerConfiguration) throws StoreException {
         internalRemoveProvider(providerConfiguration);
      }

      public void providerReset(ProviderConfiguration providerConfiguration)
            throws StoreException {
         internalRemoveProvider(providerConfiguration);
      }

      // Drops the provider's ProviderInfo and tombstones each of its cached entries, which
      // PurgeTask later removes. Iterating a ConcurrentHashMap while markForDelete writes to it
      // does not throw.
      private void internalRemoveProvider(
            ProviderConfiguration providerConfiguration) {
         _infos.remove(providerConfiguration.getProviderUuid());
         for(AuthInfo authInfo : _cache.values()) {
            // Tombstones carry no provider uuid, so entries that are already deleted are skipped
            // rather than tombstoned again.
            if (authInfo._providerUuid == null) {
               continue;
            }
            if (authInfo._providerUuid.equals(providerConfiguration.getProviderUuid())) {
               markForDelete(authInfo._id);
            }
         }
      }

      public String getId() {
         return "InMemoryAuthCache-ProviderLifecyle-Listner";
      }
   };

   /**
    * Returns the single listener instance held by this cache.
    */
   public ProviderLifeCycleListener getProviderLifeCycleListener() {
      return _providerLifeCycleListener;
   }
}
