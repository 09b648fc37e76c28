package com.vmware.vim.vcauthorization.impl;

import com.vmware.vim.query.server.authorization.exception.AuthorizationException;
import com.vmware.vim.vcauthorization.Principal;
import com.vmware.vim.vcauthorization.PrincipalLifecycleManager;
import com.vmware.vim.vcauthorization.VcAuthorizationManager;
import com.vmware.vim.vcauthorization.impl.filter.AuthFilterFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of AuthorizationMgr. VcAuthorizeMgr performs following tasks:
 * - Access data level caching
 * - Provides interface to find users pre-cached access list
 * - isAllowed call.
 *
 * Key assumptions:
 * - This class will be consumed by a session manager.
 * - notifyAdd will be called when a new session is created
 * - notifyRemove will be called when a session is terminated
 *
 * The data provider supplies the permissions and parent chains
 * (getParentChains(), getPermissions()). When the provider invalidates the
 * cache, the authmgr will recreate data for that user.
 *
 */
public class AuthorizationManagerImpl implements VcAuthorizationManager, PrincipalLifecycleManager
{
   public static final String PRIV_SYSTEM_VIEW = "System.View";
   public static final String PRIV_SYSTEM_READ = "System.Read";
   public static final String PRIV_SYSTEM_ANONYMOUS = "System.Anonymous";
   public static final String PRIV_SYSTEM = "System";

   private static final Log _log = LogFactory.getLog(AuthorizationManagerImpl.class);

   /**
    * notifyAdd throws once the session count goes above this cap, so the 61st session of one user
    * is refused.
    */
   private static final int DEFAULT_MAX_USAGE = 60; // usage cap for single user

   // Key: user.
   // Value: User data/preferences etc.
   private ConcurrentHashMap<Principal, UserData> _users;
   private Map<String,Privilege> _privileges;
   private Map<Integer,Role> _roles;
   private Role _noAccessRole;
   private Role _viewRole;
   private Role _readOnlyRole;
   private Role _adminRole;
   private UserDataEntry _viewUserDataEntry;

   // Auth service query engine.
   private DataProvider _prov;

   private int _maxUsageCount;

   /**
    * A comparator that ensures that groups appear first in the list,
    * followed by users. This is necessary because of the fact that we use
    * a map to maintain the user data. Therefore, a group entry should appear
    * before the user entry so that the entry propagates correctly when
    * checking authorization. For example, say there is a group entry on
    * object foo in the tree that specifies NoAccess on System. If the user entry
    * appeared first in the map with perm on Read, then the group entry would overwrite
    * the user entry (for foo), leaving user with no System Read perm on foo.
    *
    */
   static class GroupComparator implements Comparator<Permission>
   {
      @Override
      public int compare(Permission p1, Permission p2)
      {
         // Principals of the same kind compare as equal. Arrays.sort is stable for objects, so the
         // provider's order is kept within the groups and within the users.
         if (p1.getPrincipal().isGroup() == p2.getPrincipal().isGroup()) {
            return 0;
         }
         return p1.getPrincipal().isGroup() ? -1 : 1;
      }
   }

   private static final GroupComparator GROUP_COMPARATOR = new GroupComparator();

   /**
    * Constructor.
    *
    */
   public AuthorizationManagerImpl()
      throws AuthorizationException
   {
      _maxUsageCount = DEFAULT_MAX_USAGE;
      _users = new ConcurrentHashMap<Principal, UserData>();
      _privileges = new ConcurrentHashMap<String, Privilege>();
      _roles = new ConcurrentHashMap<Integer, Role>();
      if (_log.isDebugEnabled()) {
         _log.debug("Created new AuthorizeMgr instance");
      }
   }

   /**
    * Sets the data provider.
    *
    * @param provider
    */
   public void setDataProvider(DataProvider provider)
   {
      _prov = provider;
      // This lets the provider drop cached user data through invalidate and invalidateAll.
      _prov.setInvalidationCallback(new InvalidationCallback(this));
   }

   /**
    * Sets the number of sessions supported per user.
    *
    * @param count the number of sessions supported per user
    */
   public void setMaxUsagePerPrincipal(int count)
   {
      _maxUsageCount = count;
   }

   /**
    * Initializes the built-in roles and privileges.
    *
    * @throws AuthorizationException
    *
    */
   public void init()
      throws AuthorizationException
   {
      initRolesAndPrivs();
   }

   /**
    * Sets up the built-in privileges and roles, then updates them from the provider.
    *
    * @throws AuthorizationException
    */
   private void initRolesAndPrivs()
      throws AuthorizationException
   {
      _privileges.put(PRIV_SYSTEM_VIEW, new Privilege(PRIV_SYSTEM_VIEW, PRIV_SYSTEM, false));
      _privileges.put(PRIV_SYSTEM_READ, new Privilege(PRIV_SYSTEM_READ, PRIV_SYSTEM, false));

      // Create the built-in roles
      // (NoAccess, View, ReadOnly, Admin).
      BitSet privSet;

      // The 1024 is only an initial size; BitSet grows as needed. Each role gets its own set.
      privSet = new BitSet(1024);
      // Built-in role ids are negative: -5 NoAccess, -3 View, -2 ReadOnly, -1 Admin.
      _noAccessRole = new Role("NoAccess", -5, privSet);
      _roles.put(-5, _noAccessRole);

      privSet = new BitSet(1024);
      Privilege.setPrivilege(privSet, _privileges.get(PRIV_SYSTEM_VIEW));
      _viewRole =  new Role("View", -3, privSet);
      _roles.put(-3, _viewRole);

      privSet = new BitSet(1024);
      Privilege.setPrivilege(privSet, _privileges.get(PRIV_SYSTEM_VIEW));
      Privilege.setPrivilege(privSet, _privileges.get(PRIV_SYSTEM_READ));
      _readOnlyRole =  new Role("ReadOnly", -2, privSet);
      _roles.put(-2, _readOnlyRole);

      privSet = new BitSet(1024);
      // Admin gets only the privileges known at this point, which are the two built-ins, because
      // updateRoles runs afterwards.
      for (Privilege p : _privileges.values()) {
         privSet.set(p.getIndex(), true);
      }
      _adminRole = new Role("Admin", -1, privSet);
      _roles.put(-1, _adminRole);

      // Used to propagate View privilege up.
      _viewUserDataEntry = new UserDataEntry(_viewRole.getPrivSet(), _noAccessRole.getPrivSet(), false);
      // The provider may add to or replace the built-in roles and privileges in these maps.
      updateRoles();
   }

   /**
    * Invalidate the cache of all entities for all the users.
    *
    */
   public void invalidateAll()
   {
      // Entries can be removed concurrently, so get may return null even for a key taken from
      // keySet.
      for (Principal p : _users.keySet()) {
         UserData data = _users.get(p);
         if (data != null && !data.isInvalid()) {
            data.setInvalid(true);
            if (_log.isInfoEnabled()) {
               _log.info("Invalidating permission cache for principal:" + p.getName());
            }
         }
      }
   }

   /**
    * Invalidate an entry in the cache for all users.
    *
    * @param objectId the id of the entry to invalidate
    */
   public void invalidate(String objectId)
   {
      for (Principal p : _users.keySet()) {
         UserData data = _users.get(p);
         if (data != null && !data.isInvalid()) {
            // The whole user's data is marked invalid if the object has a permission entry or a
            // cached result. It is rebuilt lazily on the next check.
            if (data.getEntry(objectId) != null || (data.getCachedAccess(objectId) != null)) {
               data.setInvalid(true);
               if (_log.isInfoEnabled()) {
                  _log.info("Invalidating permission cache for principal:" + p.getName());
               }
            }
         }
      }
   }

   /**
    * Check if the specified object is allowed the specific privilege.
    *
    * @param objectId id of object whose access is being checked.
    */
    @Override
    public boolean isAllowed(Principal principal, String objectId, String priv)
       throws AuthorizationException
    {
        // Look up the mapping between entity and parent.
        // If there is no entry for this object, then a mapping will be
        // provided.
        //////////////////////////////////////////////////
        UserData data = _users.get(principal);
        if (data == null) {
            // We'll get user data when this user's session is notified 
            // after successful login
            if (_log.isInfoEnabled()) {
                _log.info("User not logged in.");
            }
            return false;
        }
        // The full-access check comes before the invalid check, so full-access users never trigger
        // a rebuild.
        if (data.isFullAccess()) {
            return true;
        }

        if (data.isInvalid()) {
            // data.isFullAccess() is always false here, so the rebuilt data computes a permission
            // tree.
            data = resetUserData(principal, data.isFullAccess());
            if (data == null) {
                return false;
            }
        }

        // Convert priv name to privilege id
        /////////////////////////////////////
        Privilege privilege = _privileges.get(priv);
        if (privilege == null) {
            throw new AuthorizationException("Invalid privilege:" + priv);
        }
        // System.Anonymous is granted to any principal with user data, on any object, even one
        // that cannot be resolved.
        if (privilege.getName().equals(PRIV_SYSTEM_ANONYMOUS)) {
            if (_log.isTraceEnabled()) {
                _log.trace("Anonymous privilege: returning true");
            }
            return true;
        }
        BitSet access = getAcl(data, objectId);
        if (access == null) {
            return false;
        }
        return access.get(privilege.getIndex());
   }

   @Override
   public boolean isAllowed(Principal principal, String objectId, Collection<String> privs)
      throws AuthorizationException
   {
      // Look up the mapping between entity and parent.
      // If there is no entry for this object, then a mapping will be
      // provided.
      //////////////////////////////////////////////////
      UserData data = _users.get(principal);
      if (data == null) {
         // We'll get user data when this user's session is notified
         // after successful login
         if (_log.isInfoEnabled()) {
            _log.info("No user data: authorization denied. Did you invoke notifyAdd to trigger UserData creation?");
         }
         return false;
      }
      if (data.isFullAccess()) {
         return true;
      }

      if (data.isInvalid()) {
         data = resetUserData(principal, data.isFullAccess());
         if (data == null) {
            return false;
         }
      }

      // The object is resolved before any privilege name is checked. An unresolvable object
      // returns false even when a name is invalid. An empty privilege collection returns true once
      // the object resolves.
      BitSet access = getAcl(data, objectId);
      if (access == null) {
         return false;
      }
      for (String priv : privs) {
         // Convert priv name to privilege id
         /////////////////////////////////////
         Privilege privilege = _privileges.get(priv);
         if (privilege == null) {
            throw new AuthorizationException("Invalid privilege:" + priv);
         }
         if (privilege.getName().equals(PRIV_SYSTEM_ANONYMOUS)) {
            if (_log.isDebugEnabled()) {
               _log.debug("Anonymous privilege: returning true");
            }
            // Unlike the single-privilege variant, the remaining privileges are still checked.
            continue;
         }
         if (!access.get(privilege.getIndex())) {
            return false;
         }
      }
      return true;
   }

   // Please note: if a principal has all permission defined on VcRoot, then this method returns true.
   // This is even the case if the principal has all permissions on VcRoot but has NO_ACCESS on any
   // object in the whole vCenter tree.
   @Override
   public boolean isAllowedOnVcRoot(Principal principal, String privilege)
      throws AuthorizationException
   {
      return isAllowedOnVcRoot(principal, Collections.singletonList(privilege));
   }

   /**
    * This will return true only if the principal has the permission to all the privileges specified
    * on the VC Root.
    */
   @Override
   public boolean isAllowedOnVcRoot(
      Principal principal,
      Collection<String> privileges)
         throws AuthorizationException
   {
      // Root of tree.
      //////////////////
      String vcRoot = getVcRoot();
      if (vcRoot == null ) {
         if (_log.isErrorEnabled()) {
            _log.error("VC Root object not found - unable to check privilege on root");
         }
         return false;
      }
      return isAllowedOnAny(principal, privileges, Collections.singleton(vcRoot));
   }

   /**
    * Returns true if the user has the privileges on any object.
    *
    */
   private boolean isAllowedOnAny(
      Principal principal,
      Collection<String> privileges,
      Collection<String> objects)
         throws AuthorizationException
   {
      for (String objId : objects) {
         // Null ids are skipped, and an empty collection gives false.
         if (objId != null) {
            if (isAllowed(principal, objId, privileges)) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Returns the access bits of the user on the specified object.
    *
    * @param objectId Id of the object.
    * @return The access bits for that object, or null if the object cannot be resolved.
    */
   private BitSet getAcl(UserData data, String objectId)
      throws AuthorizationException
   {
      // Cache hit. entry present in local cache.
      ////////////////////////////////////////////////////////////////////////////////////////////
      BitSet access = data.getCachedAccess(objectId);
      if (access != null) {
         return access;
      }
      // Maps the object to the authorizable entity whose access it shares; this can be the same
      // id.
      String entityId = _prov.getAuthObject(objectId);

      // entity was removed between the query and now.
      ////////////////////////////////////////////////
      if (entityId == null) {
         return null;
      }

      // This object has the same access as some other, so no
      // permissions need to be added for this object.
      // Also, no parent Chains data would be needed.
      ////////////////////////////////////////////////////
      access = data.getCachedAccess(entityId);
      // The object reuses the entity's cached access without computing parent chains.
      if (access != null) {
         data.setCachedAccess(objectId, access);
         return access;
      }

      // Found in permission data - object resides in object tree.
      ////////////////////////////////////////////////////////////
      UserDataEntry entry = data.getEntry(entityId);
      if (entry != null) {
         access = entry.getEntryAccess();
         data.setCachedAccess(objectId, access);
         // Access is cached under both ids, so a later lookup of either one hits the cache.
         if (!objectId.equals(entityId)) {
            data.setCachedAccess(entityId, access);
         }
         if (_log.isDebugEnabled()) {
            _log.debug("hasPrivilegeEntityInt [uncached; entity present] " + "Auth check completed " + objectId);
         }
         return access;
      }

      // Entity missing from permission data. Get parents and find the entry.
      ////////////////////////////////////////////////////////////////////////////////
      ParentChainMap pcmap = _prov.getParentChains(entityId, true);
      // true selects the primary parent chain and false the alternate one.
      List<String> parentList = pcmap.getParentList(entityId, true);

      // If returned list is null, entity does not exist.
      //////////////////////////////////////////////////////////////////////////////////////////////
      if (parentList == null) {
         if (_log.isErrorEnabled()) {
            _log.error("Failed to resolve entity: " + entityId);
         }
         return null;
      }

      // Get permissions for primary parent chain.
      //////////////////////////////////////////////
      access = findParentAccess(data, parentList);
      List<String> altParents = pcmap.getParentList(entityId, false);
      if (altParents != null && altParents.size() != 0) {
         BitSet altAccess = findParentAccess(data, altParents);

         // Combine with the access found on the second parent chain.
         //////////////////
         if (altAccess != null) {
            // A privilege granted along either parent chain is allowed.
            access.or(altAccess);
         }
      }

      data.setCachedAccess(objectId, access);
      if (!objectId.equals(entityId)) {
         data.setCachedAccess(entityId, access);
      }
      return access;
   }

   /**
    * Returns true if the principal has the System.View privilege on
    * any of the root objects.
    */
    @Override
    public boolean isLoginAllowed(Principal principal)
            throws AuthorizationException
    {
        // Login requires System.View on at least one root object.
        return isAllowedOnAny(principal, Collections.singleton(PRIV_SYSTEM_VIEW), getAllRootObjectIds());
   }

   @Override
   public boolean isSuperuser (Principal principal)
   {
      if (principal == null) {
         if (_log.isErrorEnabled()) {
            _log.error("Principal null. Returning false.");
         }
         return false;
      }

      if (_log.isDebugEnabled()) {
         _log.debug("[Trace] AuthorizeMgr: In hasFullAccess for " + principal.getName());
      }

      boolean result = true;
      UserData data = _users.get(principal);
      // This reads only the cached user data: a principal without data, or whose data was built
      // without full access, is not a superuser.
      if ((data == null) || !data.isFullAccess()) {
         // no entry, can login, but has no access
         result = false;
      }

      if (_log.isDebugEnabled()) {
         _log.debug("[Trace] hasFullAccess(): returning " + (result ? "true" : "false"));
      }
      return result;
   }

   /**
    * Look through the parentList for access defined.  Will always
    * return valid value (never null); In the absence of any permissions
    * defined higher in the tree, the NoAccess privilege set is returned.
    */
   private BitSet findParentAccess(UserData data, List<String> parentList)
   {
      // List order decides: the first propagating entry found is used and later ones are ignored.
      for (String entityId : parentList) {
         UserDataEntry entry = data.getEntry(entityId);

         // If found in permission data - just return parent access
         // as there can never be parents in permissionsdata that are not
         // in the object tree.
         //////////////////////////////////////////////////////////////
         if (entry != null && entry.isPropagating()) {
            // Non-propagating entries are skipped, so they affect only their own object and not
            // its descendants.
            return entry.getPropAccess();
         }
      }

      // Access for this parent chain has not been found.
      // If user has access higher up, it will be ORed. If not, will denied
      ///////////////////////////////////////////////////////////////////////
      return _noAccessRole.getPrivSet();
   }


    /**
     * The synchronized methods serialize session counting and user data creation. The isAllowed
     * methods are not synchronized.
     */
    @Override
    synchronized public void notifyAdd(Principal principal, boolean hasFullAccess)
            throws AuthorizationException
    {
        String name = principal.getName();
        if (_log.isDebugEnabled()) {
            _log.debug("Got notifyAdd call for user: " + name);
        }
        UserData data = getUserDataAndIncrementUsage(principal, hasFullAccess);
        if (data == null) {
            throw new AuthorizationException("Unable to retrieve user data for user: " + name);
        }
        if (_log.isInfoEnabled()) {
            _log.info(String.format("Session count for user [after add]: %1$s is %2$s", name, data.getRef()));
        }

        // The count is checked after it has been incremented.
        if (data.getRef() > _maxUsageCount) {
            if (_log.isWarnEnabled()) {
               _log.warn("Session limit reached for user: " + name);
            }
            throw new AuthorizationException("Too many sessions for user: " + name);
        }
    }

   @Override
    synchronized public void notifyRemove(Principal principal)
    {
        UserData data = _users.get(principal);
        String name = principal.getName();
        if (_log.isDebugEnabled()) {
            _log.debug("Got notifyRemove call for user: " + name);
        }
        if (data == null) {
            // This is an error and should not occur as far as QueryService is concerned. Other
            // callers could make this invocation and this method is much more generic to be limited
            // to QS specific scenarios.
            if (_log.isWarnEnabled()) {
               _log.warn("Unable to find user data for user: " + name);
            }
            return;
        }
        // Only when decRef returns true is the entry removed and its principal closed.
        if (data.decRef()) {
            // Remove this probably unreferenced data object
            ///////////////////////////////////////////////
            _users.remove(principal);
            // This closes the principal stored in the data, which may be a different instance from
            // the argument that equals it.
            data.getPrincipal().close();
            if (_log.isInfoEnabled()) {
               _log.info("Removed user data for: " + name);
            }
        }
        if (_log.isInfoEnabled()) {
           _log.info(String.format("Session count for user [after remove]: %1$s is %2$s", name, data.getRef()));
        }
    }


   /**
    * Returns the userData for a user and increments its usage count.
    *
    * @param principal The user for which permission data has to be returned.
    * @param fullAccess if this user needs a full access map or not
    * @return Data for the user. null if user data could not be retrieved.
    * @throws AuthorizationException
    */
   synchronized private UserData getUserDataAndIncrementUsage(Principal principal, boolean fullAccess)
      throws AuthorizationException
   {
      // avoid premature removal of data due to time window between get and increment usage count
      //////////////////////////////////////////////////////////////////////////////////
      UserData data = getUserData(principal, fullAccess);
      if (data != null) {
         data.incRef();
      }
      return data;
   }

   /**
    * Returns the userData, creates if necessary.
    *
    * @param principal Principal corresponding to a specific user session.
    * @param fullAccess If this user has full access to the entire system.
    * @throws AuthorizationException
    */
   synchronized private UserData getUserData(Principal principal, boolean fullAccess)
      throws AuthorizationException
   {
      UserData data = _users.get(principal);
      if (data == null) {
         data = createUserData(principal, fullAccess);
      } else if (data.isInvalid()) {
         data = resetUserData(principal, fullAccess);
      }

      // Data that is still invalid, for example after a failed refresh, gives null.
      if ((null != data) && !data.isInvalid()) {
         return data;
      } else {
         _log.fatal("UserData was not retrieved for principal.");
         return null;
      }
   }

   /**
    * Resets the userdata for a user.
    *
    * @throws AuthorizationException
    */
   synchronized private UserData resetUserData(Principal principal, boolean fullAccess)
      throws AuthorizationException
   {
      UserData data = _users.get(principal);
      if (data == null) {
         _log.fatal("Cannot reset null data");
         return null;
      }
      // Data that is already valid is returned unchanged without being recomputed.
      if (!data.isInvalid()) {
         return data;
      }
      // If the refresh fails, null is returned and the invalid data stays in the map.
      if (!principal.refresh()) {
         if (_log.isErrorEnabled()) {
            _log.error("Unable to refresh principal " + principal.getName());
         }
         return null;
      }
      // create a new data and retain old data reference count
      UserData oldData = data;
      data = createUserData(principal, fullAccess);
      // The session count carries over, so notifyRemove calls for sessions counted on the old data
      // still balance.
      data.setRef(oldData.getRef());
      return data;
   }

   /**
    * Returns data structures that represent the current user's permissions.
    *
    * @param principal The principal corresponding to the user.
    * @param fullAccess If the user has full access to the system.
    * @throws AuthorizationException
    */
   synchronized private UserData createUserData(Principal principal, boolean fullAccess)
      throws AuthorizationException
   {
      // Roles are reloaded before each build, so role ids that the provider added since init
      // resolve.
      updateRoles();

      UserData data;
      //FullAccess user has no permissions.
      if (fullAccess) {
         // Full-access data holds no tree, because isAllowed returns true before consulting it.
         data = new UserData(principal);
      } else {
         HashMap<String, UserDataEntry> baseTree = computePermissionTree(principal);
         data = new UserData(principal, baseTree);
      }
      // This replaces any earlier data for an equal principal.
      _users.put(principal, data);
      return data;
   }

   /**
    * Returns the map that represents all of this users's permissions. The
    * permission tree is computed such that each inner node has all of its permissions
    * explicitly represented as nodes.
    *
    * @param principal Principal for this user.
    * @return The permission entries by object id.
    * @throws AuthorizationException
    */
   private HashMap<String, UserDataEntry> computePermissionTree(Principal principal)
      throws AuthorizationException
   {
      if (_log.isInfoEnabled()) {
         _log.info("Computing permissions for " + principal.getName());
      }

      HashMap<String, UserDataEntry> result = new HashMap<String, UserDataEntry>();

      // For each specified permission, create a new UserDataEntry for it.
      // If the object already has an entry, OR the entry if the permission
      // is on a group, or replace the entry if the permission is on the user.
      ///////////////////////////////////////////////////////////////////////
      Permission[] userPerms = getPermissionsForPrincipal(principal);
      // sorting is so that groups are first
      Arrays.sort(userPerms, GROUP_COMPARATOR);
      // Only objects seen for the first time are recorded; these are the ones whose parent chains
      // are fetched.
      ArrayList<String> matches = new ArrayList<String>();
      for (Permission p : userPerms) {
         Role role = _roles.get(p.getRoleId());
         if (role == null) {
            if (_log.isErrorEnabled()) {
               _log.error("Skipping permission on " + p.getObjectId() + " with unknown role " + p.getRoleId());
            }
            continue;
         }

         if (result.containsKey(p.getObjectId())) {
            if (p.getPrincipal().isGroup()) {
               // Group permissions on the same object are ORed into the existing entry. Groups are
               // sorted first, so this happens only before any user permission.
               result.get(p.getObjectId()).or(p, role.getPrivSet());
            } else {
               // A user permission replaces the group result. A propagating one replaces the entry
               // access and the propagated access.
               if (p.getPropagate()) {
                  // just propagate the permissions.
                  result.put(p.getObjectId(), new UserDataEntry(p, role.getPrivSet(), true));
               } else {
                  // Replace the entry access of this entry
                  // (overriding usual OR value). Maintain the old propagation value.
                  UserDataEntry currentUde = result.get(p.getObjectId());
                  BitSet newEntryAccess = role.getPrivSet();
                  BitSet newPropAccess = currentUde.getPropAccess();
                  // A non-propagating user permission replaces only the entry access and keeps the
                  // propagated access and flag already there.
                  result.put(p.getObjectId(), new UserDataEntry(newEntryAccess, newPropAccess, currentUde.isPropagating()));
               }
            }
         } else {
            result.put(p.getObjectId(), new UserDataEntry(p, role.getPrivSet(), p.getPropagate()));
            matches.add(p.getObjectId());
         }
      }

      ParentChainMap pcmap = _prov.getParentChains(matches, true);
      if (_log.isDebugEnabled()) {
         _log.info("ParentChain map:" +  pcmap.toString());
      }
      this.applyViewAccess(result, pcmap);
      return result;
   }

   /**
    * Returns the list of permissions for the specified user and groups.
    *
    * @param userPrincipal the user principal.
    * @return array of permissions for the specified user and groups.
    */
   private Permission[] getPermissionsForPrincipal(Principal userPrincipal)
      throws AuthorizationException
   {
      Collection<Permission> permissions = _prov.getPermissions();
      // filter out those permissions that don't match the principal
      ArrayList<Permission> matching = new ArrayList<Permission>();
      for (Permission p : permissions) {
         // This matches the principal itself and any group that matches reports it belongs to.
         if (userPrincipal.matches(p.getPrincipal())) {
            matching.add(p);
         }
      }
      return matching.toArray(new Permission[matching.size()]);
   }

   private void applyViewAccess(HashMap<String, UserDataEntry> accessMap, ParentChainMap pcmap)
   {
      // For each entity in the map that has any access,
      // set View access on its parents, and on the entity
      // itself if it has no entry access.
      //////////////////////////////////////////////////
      for (String entityId : pcmap.getEntitySet()) {
         UserDataEntry ude = accessMap.get(entityId);
         // Entities without any access grant no View to their parents.
         if (ude.getEntryAccess().isEmpty() && ude.getPropAccess().isEmpty()) {
            continue;
         }

         boolean view = false;
         List<String> primaryParentList = pcmap.getParentList(entityId, true);
         List<String> altParentList = pcmap.getParentList(entityId, false);

         // Special case - entity itself is root (not propagated anyway)
         if (!isNotEmpty(primaryParentList) && !isNotEmpty(altParentList)) {
            // An entity without parents on either chain is treated as a root and gets View on
            // itself.
            view = true;
         } else {
            // The non-short-circuit | makes sure both chains are updated.
            view = setViewAccess(primaryParentList, accessMap) | setViewAccess(altParentList, accessMap);
         }
         // An entity with only propagated access gets View on itself when a chain was given View.
         if (ude.getEntryAccess().isEmpty() && view) {
            ude.setEntryAccess(_viewRole.getPrivSet());
         }
      }
   }

   private boolean isNotEmpty(List<String> list)
   {
      return list != null && !list.isEmpty();
   }

   private boolean setViewAccess(
      List<String> parentList,
      Map<String, UserDataEntry> accessMap)
   {
      if (parentList == null) {
         return false;
      }

      int index;
      boolean setView = false;
      // The walk stops at the first listed parent that has entry access.
      for (index = 0; index < parentList.size(); ++index) {
         UserDataEntry ude = accessMap.get(parentList.get(index));
         if (ude != null) {
            if (ude.getPropAccess().isEmpty()) {
               setView = true;
            }
            // Entry access defined on this; time to stop looking
            if (!ude.getEntryAccess().isEmpty()) {
               break;
            }
         }
      }

      // Set View access on all parents below the point where the loop stopped,
      // unless entry access was found without any parent lacking prop access.
      ////////////////////
      if (setView || index == parentList.size()) {
         // The walk starts just before the stop point, so the parent that stopped the loop keeps
         // its access.
         for (index--; index >= 0; --index) {
            String parent = parentList.get(index);
            UserDataEntry parentUde = accessMap.get(parent);
            if (parentUde == null) {
               // Parents without an entry all share the single View entry instance.
               accessMap.put(parent, _viewUserDataEntry);
            } else {
               // Every parent below the stop point has empty entry access, so setting View removes
               // nothing.
               parentUde.setEntryAccess(_viewRole.getPrivSet());
            }
         }
         return true;
      }

      return false;
   }

   /**
    * Update all roles and privileges from the data provider.
    *
    * @throws AuthorizationException
    */
   private void updateRoles()
      throws AuthorizationException
   {
      if (_log.isDebugEnabled()) {
         _log.debug("Updating roles and privileges");
      }
      // The provider updates both maps in place.
      _prov.updateRolesAndPrivileges(_roles, _privileges);
   }

   /**
    * Returns the roots of all the trees in the system.
    *
    * @return The collection of tree roots.
    * @throws AuthorizationException if there is an error communicating with the auth service.
    */
   private Collection<String> getAllRootObjectIds()
      throws AuthorizationException
   {
      // Only the ids are used; the map keys are names.
      return _prov.getAllRootObjectIds().values();
   }

   /**
    * Convenience method to fetch the vc root object.
    *
    * @return The vc root object. Will return null if not found.
    * @throws AuthorizationException if there is an error communicating with the auth service
    */
   private String getVcRoot()
      throws AuthorizationException
   {
      return _prov.getVcRootObjectId();
   }

    @Override
    public boolean isDescendantOf(String objectId, Set<String> parentIds) {
        return _prov.isDescendantOf(objectId, parentIds);
    }

    @Override
    public AuthFilterFunction.AuthFilterInfo getAuthInfo(String objectId) {
        return _prov.getAuthInfo(objectId);
    }
}
