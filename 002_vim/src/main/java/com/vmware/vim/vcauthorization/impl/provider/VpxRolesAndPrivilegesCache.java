/*
 * Keeps an in-memory copy of the role and privilege lists found in the store's
 * AuthorizationManager document and hands them out through get(). getInitCallable registers this
 * object as a change-listener factory, then returns a task that queries the store and fills the
 * two caches unless a listener has replaced them first. For the "vpx" product, each store
 * transaction parses edited or created AuthorizationManager documents into pending lists,
 * publishes them on commit and then invalidates the base cache; rollback drops them. A provider
 * unregister or reset empties both caches.
 */
package com.vmware.vim.vcauthorization.impl.provider;

import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;
import com.vmware.vim.query.server.store.PreparedQuery;
import com.vmware.vim.query.server.store.QueryResultIterator;
import com.vmware.vim.query.server.store.Store;
import com.vmware.vim.query.server.store.StoreFactory;
import com.vmware.vim.query.server.store.exception.StoreException;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Maintains the cache of the privileges and roles data by subscribing to a document listener
 * registered with the store. Every time the data for roles and privileges in the
 * underlying store is updated the documentEdited() callback collects the new data. When the
 * transaction is committed the cache is updated and invalidated
 * thereby ensuring that the next read of the cache fetches the updated data
 *
 */
public class VpxRolesAndPrivilegesCache extends AbstractStoreCache<RolesAndPrivilegesData> {

   private static final String         ID                 = "ROLES_AND_PRIVILEGES_CACHE_DOCUMENT_LISTENER";
   private static final String         PRIV_NODE_NAME     = "privilegeList";
   private static final String         PRIV_ID            = "privId";
   private static final String         PRIV_ONPARENT      = "onParent";
   private static final String         PRIV_NAME          = "name";
   private static final String         ROLE_NODE_NAME     = "roleList";
   private static final String         ROLE_ID            = "roleId";
   private static final String         ROLE_NAME          = "name";
   private static final String         ROLE_PRIVILEGE     = "privilege";

   /**
    * Each reference holds an unmodifiable list that is replaced whole and never changed in place,
    * so a reader never sees a half-built list. Roles and privileges are set one after the other,
    * not as a single step.
    */
   private final AtomicReference<Collection<RoleData>>      _roleCache
      = new AtomicReference<Collection<RoleData>>(Collections.<RoleData>emptyList());
   private final AtomicReference<Collection<PrivilegeData>> _privilegeCache
      = new AtomicReference<Collection<PrivilegeData>>(Collections.<PrivilegeData>emptyList());
   private final Store _store;

   /**
    * Handed out by getProviderLifeCycleListener. Only unregister and reset clear data; a new
    * registration waits for document events to fill the caches.
    */
   private final StoreFactory.ProviderLifeCycleListener _providerLifeCycleListener = new StoreFactory.ProviderLifeCycleListener() {
      @Override
      public void providerUnregistered(ProviderConfiguration providerConfig) throws StoreException {
         removeProviderData(providerConfig);
      }

      @Override
      public void providerReset(ProviderConfiguration providerConfig) throws StoreException {
         removeProviderData(providerConfig);
      }

      @Override
      public void providerRegistered(ProviderConfiguration providerConfig) throws StoreException {
         // nothing
      }

      @Override
      public String getId() {
         return "ROLES_AND_PRIVILEGES_CACHE_PROVIDER_LIFECYCLE_EVENT_LISTENER";
      }

      private void removeProviderData(ProviderConfiguration providerConfig) {
         // Only "vpx" data is cached, the same test newChangeListener uses, so events from other
         // products leave the caches alone.
         if (!"vpx".equals(providerConfig.getProduct())) {
            return;
         }
         _roleCache.set(Collections.<RoleData>emptyList());
         _privilegeCache.set(Collections.<PrivilegeData>emptyList());
         invalidateAll();
      }
   };

   public VpxRolesAndPrivilegesCache(Store store) {
      _store = store;
   }

   @Override
   public RolesAndPrivilegesData get() {
      // Builds a new wrapper from whatever the two references hold right now.
      return new RolesAndPrivilegesData(_roleCache.get(), _privilegeCache.get());
   }

   public StoreFactory.ProviderLifeCycleListener getProviderLifeCycleListener() {
      return _providerLifeCycleListener;
   }

   @Override
   public StoreFactory.DocumentChangeListener newChangeListener(final ProviderConfiguration config) {
      if (!"vpx".equals(config.getProduct())) {
         return null;
      }
      return new StoreFactory.DocumentChangeListener() {

         @Override
         public String getId() {
            return ID;
         }

         @Override
         public void feedUpdateStarted() throws StoreException {
         }

         @Override
         public void feedUpdateDone() throws StoreException {
         }

         @Override
         public StoreFactory.Transaction startTransaction(final String sessionName) {
            // One of these is made per session transaction. Null pending fields mean no
            // AuthorizationManager document has been seen since the last commit or rollback.
            return new StoreFactory.Transaction() {
               volatile Collection<RoleData>      _roles      = null;
               volatile Collection<PrivilegeData> _privileges = null;
               final String                       _id         = ID + "-" +sessionName;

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
                  updateRolesAndPrivilgesCache(doc);
               }

               @Override
               public void documentDeleted(MinetraDocumentIf doc) {
               }

               @Override
               public void documentCreated(MinetraDocumentIf doc) {
                  updateRolesAndPrivilgesCache(doc);
               }

               @Override
               public void commit() {
                  // For example, a transaction that edited one AuthorizationManager document has
                  // both fields set, so both caches are replaced and invalidateAll runs once. A
                  // transaction that touched only other documents changes nothing and invalidates
                  // nothing.
                  boolean invalidate = false;

                  if (_roles != null) {
                     _roleCache.set(_roles);
                     invalidate = true;
                  }
                  if (_privileges != null) {
                     _privilegeCache.set(_privileges);
                     invalidate = true;
                  }
                  if (invalidate) {
                     invalidateAll();
                  }
                  // Clearing after publishing keeps a later commit on the same object from
                  // publishing the same lists again.
                  reset();
               }

               private void reset() {
                  _roles = null;
                  _privileges = null;
               }

               private void
                        updateRolesAndPrivilgesCache(MinetraDocumentIf doc) {
                  // Returns the document's root element when it is the AuthorizationManager, else
                  // null.
                  MinetraNodeIf docElement = isAuthorizationManagerDoc(doc);
                  if (docElement == null) {
                     // The file that was just edited is not of our interest
                     return;
                  }
                  List<PrivilegeData> privileges = new ArrayList<PrivilegeData>();
                  for (MinetraElementIf child : docElement.getChildElementsNS("urn:vim25", PRIV_NODE_NAME)) {
                     privileges.add(getPrivData(child));
                  }
                  List<RoleData> roles = new ArrayList<RoleData>();
                  for (MinetraElementIf child : docElement.getChildElementsNS("urn:vim25", ROLE_NODE_NAME)) {
                     roles.add(getRoleData(child));
                  }
                  // Each relevant document replaces the pending lists, so if several are edited in
                  // one transaction the last one processed wins. Deletions are ignored and leave
                  // the pending lists unchanged.
                  _roles = Collections.unmodifiableList(roles);
                  _privileges = Collections.unmodifiableList(privileges);
               }
            };
         }
      };
   }

   /**
    * Verify whether the passed document is an authorization manager document.
    */
   static MinetraNodeIf isAuthorizationManagerDoc(MinetraDocumentIf doc) {
      // Only the first child is checked, and it must match both the urn:vim25 namespace and the
      // local name.
      MinetraNodeIf firstChild = doc.getFirstChild();
      if ("urn:vim25".equals(firstChild.getNamespaceURI()) &&
               "AuthorizationManager".equals(firstChild.getLocalName())) {
         return firstChild;
      }
      return null;
   }

   private PrivilegeData getPrivData(MinetraElementIf elem) {
      String privId = getElementValue(elem, PRIV_ID);
      String privName = getElementValue(elem, PRIV_NAME);
      String privOnParent = getElementValue(elem, PRIV_ONPARENT);
      // A missing onParent element counts as false. Boolean.parseBoolean accepts "true" in any
      // letter case and treats any other text as false.
      boolean privOnParentBool = privOnParent != null && Boolean.parseBoolean(privOnParent);
      return new PrivilegeData(privId, privName, privOnParentBool);
   }

   private RoleData getRoleData(MinetraElementIf elem) {
      // A missing or non-numeric roleId throws NumberFormatException, because
      // Integer.valueOf(null) fails too. The exception aborts the whole document parse or initial
      // query.
      int roleId = Integer.valueOf(getElementValue(elem, ROLE_ID));

      String roleName = getElementValue(elem, ROLE_NAME);

      List<String> privs = new LinkedList<String>();
      // Privilege names are kept in document order, one per privilege child, taken from its text
      // content.
      for (MinetraElementIf node : elem.getChildElementsNS("urn:vim25", ROLE_PRIVILEGE)) {
         String privName = node.getTextContent();
         privs.add(privName);
      }
      return new RoleData(roleName, roleId, privs);
   }

   private String getElementValue(MinetraElementIf e, String tag) {
      // Takes only the first matching child. A missing child gives null, so privilege id and name
      // may be null.
      MinetraElementIf child = e.getFirstChildElementByNameNS(tag, "urn:vim25");
      if (child == null) {
         return null;
      }
      return child.getTextContent();
   }

   @Override
   protected Callable<Void> getInitCallable() {
      // The listener factory is registered before the current references are captured, so any
      // commit that lands while the query runs changes a reference and causes the compareAndSet
      // below to skip it.
      _store.addDocumentChangeListenerFactory("ROLES_PRIVILEGES_CACHE", this);
      // These exact instances are the expected values for compareAndSet, which compares by
      // identity.
      final Collection<RoleData> initRolesColRef = _roleCache.get();
      final Collection<PrivilegeData> initPrivilegesCol = _privilegeCache.get();
      return new Callable<Void>() {

         @Override
         public Void call() throws Exception {
            QueryResultIterator iterator = null;
            List<PrivilegeData> privileges = new ArrayList<PrivilegeData>();
            List<RoleData> roles = new ArrayList<RoleData>();
            try {
               // Returns every privilegeList element and then every roleList element under any
               // AuthorizationManager in the store.
               final PreparedQuery authPrivQuery =
                        _store.createPreparedQuery("declare namespace vim25=\"urn:vim25\";\n" +
                                 "let $authMgr := //vim25:AuthorizationManager\n" +
                                 "   return ($authMgr/vim25:privilegeList, $authMgr/vim25:roleList)",
                                 "RolesPrivQuery");
               iterator =
                        _store.query(authPrivQuery,
                                 null,
                                 null, _sessionPool);

               while (iterator.hasNext()) {
                  MinetraXQueryValueIf value = (MinetraXQueryValueIf) iterator.next();
                  MinetraElementIf elem = (MinetraElementIf)value.asNode();
                  String nodename = elem.getNodeName();
                  // Elements are sorted by exact node name; any other name is skipped.
                  if (nodename.equals(PRIV_NODE_NAME)) {
                     privileges.add(getPrivData(elem));
                  } else if (nodename.equals(ROLE_NODE_NAME)){
                     roles.add(getRoleData(elem));
                  }
               }

               // set the caches only if a document listener has not replaced them in the meantime
               _roleCache.compareAndSet(initRolesColRef, Collections.unmodifiableList(roles));
               // If a commit replaced a reference after it was captured, the query result for that
               // cache is dropped in favour of the newer data. Collections.emptyList returns one
               // shared instance, so a reference that a lifecycle reset set back to empty still
               // matches an empty captured value.
               _privilegeCache.compareAndSet(initPrivilegesCol, Collections.unmodifiableList(privileges));
            } finally {
               // The iterator is closed even when parsing throws, for example on a bad roleId.
               if (iterator != null) {
                  iterator.close();
               }
            }
            return null;
         }
      };
   }
}
