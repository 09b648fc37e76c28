/*
 * Caches permissions per object id for every provider whose product has an auth query handler, and
 * keeps them current from store change events. getInitCallable registers this class as a document
 * change listener factory and creates an empty object-id set for each handled provider. It then
 * returns a task that bulk-loads each provider's permissions. Later changes flow through
 * transactions made by newChangeListener, which stage edits and deletions and apply them to the
 * shared maps only on commit. The provider lifecycle listener adds tracking for new providers and
 * drops a provider's cached objects on unregister or reset.
 */
package com.vmware.vim.vcauthorization.impl.provider;

import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;
import com.vmware.vim.dataservices.provider.util.CollectionsUtil;
import com.vmware.vim.query.server.authorization.exception.AuthorizationException;
import com.vmware.vim.query.server.store.Store;
import com.vmware.vim.query.server.store.StoreFactory;
import com.vmware.vim.query.server.store.exception.StoreException;
import com.vmware.vim.vcauthorization.impl.Permission;
import com.minetra.dom.interfaces.MinetraDocumentIf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PermissionsCache extends AbstractStoreCache<Collection<Permission>>
{
   private static final String ID = "PERMISSION_CACHE_DOCUMENT_CHANGE_LISTENER";
   private static final Log _log = LogFactory.getLog( PermissionsCache.class );
   /**
    * Maps an object id to the unmodifiable permissions of that object; get() reads across all of
    * them.
    */
   private final ConcurrentHashMap<String, Collection<Permission>> _permissionCache =
      new ConcurrentHashMap<String, Collection<Permission>>();
   /**
    * Maps a provider uuid to the object ids it contributed, so they can be removed together. A
    * provider is tracked only once a set is placed here, and newChangeListener refuses providers
    * with no set.
    */
   private final ConcurrentHashMap<String, Set<String>> _providerToObjectMap = new ConcurrentHashMap<String, Set<String>>();
   private final Store _store;
   private final AuthQueryHandlerRegistry _authQueryHandlerRegistry;
   private final StoreFactory.ProviderLifeCycleListener _providerLifeCycleListener = new StoreFactory.ProviderLifeCycleListener()
   {
      @Override
      public void providerUnregistered( ProviderConfiguration config )
         throws StoreException
      {
         removeProviderData( config );
      }
      @Override
      public void providerReset( ProviderConfiguration config )
         throws StoreException
      {
         removeProviderData( config );
      }
      @Override
      public void providerRegistered( ProviderConfiguration config )
         throws StoreException
      {
         AuthQueryHandlerRegistry.ProviderAuthQueryHandler queryHandler = _authQueryHandlerRegistry
            .getProviderQueryHandler( config.getProduct() );
         // Only products with a query handler are tracked; others get no set and so never get a
         // change listener.
         if( queryHandler == null )
            return;
         _providerToObjectMap.put( config.getProviderUuid(), Collections
            .newSetFromMap( new ConcurrentHashMap<String, Boolean>() ) );
      }

      @Override
      public String getId()
      {
         return "PERMISSION_CACHE_PROVIDER_LIFECYCLE_EVENT_LISTENER";
      }

      // Shared by unregister and reset. It drops the provider's set, removes each of its objects
      // from the cache, then invalidates everything. For an untracked provider it does nothing.
      private void removeProviderData( ProviderConfiguration config )
      {
         Set<String> objectIds = _providerToObjectMap.remove( config.getProviderUuid() );
         if( objectIds == null )
            return;
         for( String id : objectIds )
         {
            _permissionCache.remove( id );
         }
         invalidateAll();
      }
   };

   public PermissionsCache( Store store, AuthQueryHandlerRegistry authQueryHandlerRegistry ){
      _store = store;
      _authQueryHandlerRegistry = authQueryHandlerRegistry;
   }
   @Override
   public Collection<Permission> get()
   {
      // Joins the cached collections of all objects through CollectionsUtil.concat.
      return CollectionsUtil.concat( _permissionCache.values() );
   }
   public StoreFactory.ProviderLifeCycleListener getProviderLifeCycleListener()
   {
      return _providerLifeCycleListener;
   }
   @Override
   public StoreFactory.DocumentChangeListener newChangeListener( final ProviderConfiguration config )
   {
      // Returns null for providers without a tracking set or without a handler for their product.
      if( !_providerToObjectMap.containsKey( config.getProviderUuid() ) )
         return null;
      final AuthQueryHandlerRegistry.ProviderAuthQueryHandler queryHandler = _authQueryHandlerRegistry
      .getProviderQueryHandler( config.getProduct() );
      if( queryHandler == null )
         return null;
      return new StoreFactory.DocumentChangeListener() {

         @Override
         public String getId()
         {
            return ID;
         }

         @Override
         public void feedUpdateStarted() throws StoreException
         {
            // nothing to do
         }

         @Override
         public void feedUpdateDone() throws StoreException
         {
            // nothing to do
         }

         @Override
         public StoreFactory.Transaction startTransaction( final String sessionName )
         {
            // Each transaction stages results in its own map and set; the shared cache is not
            // touched until commit.
            return new StoreFactory.Transaction() {
               // Maps an object id, or the document name for an empty result, to the permissions
               // to store at commit. A later fetch for the same key replaces the earlier one.
               private final Map<String, Collection<Permission>> _permissionsToBeCommited = new HashMap<String, Collection<Permission>>();
               // Names of deleted documents; their entries are removed from the cache at commit.
               private final Set<String> _invalidatedEntities = new HashSet<String>();
               final String _id = ID + "-" + sessionName;

               @Override
               public void rollback()
               {
                  // Discards the staged work, so the shared cache stays as it was.
                  reset();
               }

               @Override
               public String getId()
               {
                  return _id;
               }

               @Override
               public void documentEdited( MinetraDocumentIf doc )
               {
                  Long generation = AbstractChangeListener.getGeneration( doc, doc
                     .getMetadata() );
                  // A document without a generation is ignored.
                  if( generation == null )
                     return;
                  if( !FetchPermissions.VPX_SRM.hasPermissionChanged( doc, config.getProduct(), generation ) )
                     return;
                  fetchPermissions( config, doc );
               }

               @Override
               public void documentDeleted( MinetraDocumentIf doc )
               {
                  // Only the name is recorded here; removal happens in commit.
                  _invalidatedEntities.add( doc.getName() );
               }

               @Override
               public void documentCreated( MinetraDocumentIf doc )
               {
                  fetchPermissions( config, doc );
               }

               @Override
               public void commit()
               {
                  // Deletions are applied before staged results, so a key that is both deleted and
                  // refetched in one transaction ends up holding the refetched permissions.
                  boolean invalidateAll = false;
                  for( String id : _invalidatedEntities )
                  {
                     removeObjectPermission( config, id );
                     invalidate( id );
                  }
                  for( Map.Entry<String, Collection<Permission>> entry : _permissionsToBeCommited
                     .entrySet() )
                  {
                     // Before initDone() an empty result is stored like any other entry. After
                     // init, a full invalidation is requested only if an entry actually existed.
                     if( entry.getValue().isEmpty() && initDone()){
                        // an empty list is returned only if the document doesnt contain any permission
                        // this means that some change was done to the permissions of the object. We will
                        // just remove the data.
                        if( removeObjectPermission( config, entry.getKey() ) ){
                           invalidateAll = true;
                        }
                     }else{
                        // Any stored entry, even an unchanged one, forces a full invalidation.
                        _permissionCache.put( entry.getKey(), entry.getValue() );
                        _providerToObjectMap.get( config.getProviderUuid() ).add( entry.getKey() );
                        invalidateAll = true;
                     }
                  }
                  if( invalidateAll )
                     PermissionsCache.this.invalidateAll();
                  // Clearing the staged state lets the same transaction object be reused.
                  reset();
               }

               // Returns whether the cache held an entry for id, which decides whether a full
               // invalidation is needed.
               private boolean removeObjectPermission( ProviderConfiguration config , String id )
               {
                  _providerToObjectMap.get( config.getProviderUuid() ).remove( id );
                  return _permissionCache.remove( id ) != null;
               }
               private void reset()
               {
                  _permissionsToBeCommited.clear();
                  _invalidatedEntities.clear();
               }
               private void fetchPermissions( ProviderConfiguration config , MinetraDocumentIf doc )
               {
                  if( VpxRolesAndPrivilegesCache.isAuthorizationManagerDoc( doc ) != null )
                     // ignore the authorization manager document. It doesnt have permission objects.
                     return;
                  // Empty results are keyed by document name, while non-empty ones are keyed by
                  // the first permission's object id, the URL-encoded entity href.
                  List<Permission> permissions = queryHandler.getPermissionFromDoc( doc );
                  if( permissions.isEmpty() ){
                     // this is signal to delete all permissions of the object
                     _permissionsToBeCommited.put( doc.getName(), Collections
                        .<Permission> emptyList() );
                  } else{
                     // group the permission objects by object id
                     _permissionsToBeCommited.put( permissions.get( 0 ).getObjectId(), Collections
                        .unmodifiableList( permissions ) );
                  }
               }
            };
         }
      };

   }
   @Override
   protected Callable<Void> getInitCallable()
   {
      // The listener factory is registered before providers are read. The tracking sets are filled
      // here, before the returned task runs, so newChangeListener already accepts these providers
      // while loading is in progress.
      _store.addDocumentChangeListenerFactory( "PERMISSIONS_CACHE", this );
      List<ProviderConfiguration> providers;
      try
      {
         providers = _store.getProvider();
      } catch( StoreException e )
      {
         // A failure to list providers stops initialization with an unchecked exception.
         throw new IllegalStateException( "Could not load provider configuration", e );
      }
      final List<ProviderConfiguration> processProviders = new ArrayList<ProviderConfiguration>(
         providers.size() );
      for( ProviderConfiguration config : providers )
      {
         AuthQueryHandlerRegistry.ProviderAuthQueryHandler queryHandler = _authQueryHandlerRegistry
            .getProviderQueryHandler( config.getProduct() );
         if( queryHandler == null )
            continue;
         _providerToObjectMap.put( config.getProviderUuid(), Collections
            .newSetFromMap( new ConcurrentHashMap<String, Boolean>() ) );
         processProviders.add( config );
      }

      return new Callable<Void>()
      {
         @Override
         public Void call() throws Exception
         {
            // Each provider is loaded in turn into the set created for it above.
            for( ProviderConfiguration config : processProviders )
            {
               // load the permissions for each provider
               Set<String> objectList = _providerToObjectMap.get( config.getProviderUuid() );
               loadPermission( config, objectList );
            }
            return null;
         }
      };
   }
   /**
    * Loads all permissions of one provider with a single query and groups them by object id. For
    * example, p1 and p2 on object A and p3 on B become A -> [p1, p2] and B -> [p3]. If the query
    * fails, it logs and returns, leaving that provider with no cached objects.
    */
   private void loadPermission(ProviderConfiguration config, Set<String> objectList )
   {
      AuthQueryHandlerRegistry.ProviderAuthQueryHandler queryHandler = _authQueryHandlerRegistry
      .getProviderQueryHandler( config.getProduct() );
      if( queryHandler == null )
         return;
      List<Permission> permissions = Collections.emptyList();
      // For product vpx and uuid u1 this gives "/vpx/u1".
      String libPath = "/" + config.getProduct() + "/" + config.getProviderUuid();
      try
      {
         permissions = queryHandler.getPermissions( _store, config.getProduct(), libPath );
      } catch( AuthorizationException e )
      {
         _log.fatal( "Could not load permissions from DB for provider "
            + config.getProviderUuid() + " product=" + config.getProduct(), e );
         e.printStackTrace();
         return;
      }
      HashMap<String, List<Permission>> map = new HashMap<String, List<Permission>>();
      for( Permission permission : permissions)
      {
         List<Permission> list = map.get( permission.getObjectId() );
         if( list == null )
         {
            list = new ArrayList<Permission>();
            map.put( permission.getObjectId(), list );
         }
         list.add( permission );
      }
      for( Map.Entry<String, List<Permission>> entry : map.entrySet() )
      {
         // putIfAbsent keeps any entry already committed by a change transaction. Only ids
         // inserted here are added to the provider's set.
         if( _permissionCache.putIfAbsent( entry.getKey(), Collections
            .unmodifiableCollection( entry.getValue() ) ) == null )
            objectList.add( entry.getKey() );
      }
   }
}
