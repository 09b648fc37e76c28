package com.vmware.vim.vcauthorization.impl;

import com.vmware.vim.query.server.authorization.exception.AuthorizationException;
import com.vmware.vim.vcauthorization.impl.filter.AuthFilterFunction;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Data provider (authentication service) interface used by access data manager.
 *
 *
 */
public interface DataProvider
{
   /**
    * Returns permissions for all principals; the manager filters them per user.
    */
   Collection<Permission> getPermissions()
      throws AuthorizationException;

   /**
    * Implementations update the given maps in place. The manager relies on these maps for role ids
    * and privilege bit indexes.
    */
   void updateRolesAndPrivileges(
      Map<Integer, Role> roles,
      Map<String, Privilege> privs)
         throws AuthorizationException;

   /*
    method returns a string representation of Moref of authorizable object corresponding to the given input oid.
     */
   String getAuthObject(String oid)
      throws AuthorizationException;

   /**
    * The manager reads the result with getParentList(id, true) for the primary chain and
    * getParentList(id, false) for the alternate chain.
    */
   ParentChainMap getParentChains(
      Collection<String> entities,
      boolean exclusive)
         throws AuthorizationException;

   ParentChainMap getParentChains(
      String entity,
      boolean exclusive)
         throws AuthorizationException;

   /*
    This method will return all the Registered Vc or Dc Name & Oid
   */
   public Map<String, String> getAllRootObjectIds()
      throws AuthorizationException;

   /**
    * Return the ID of the VC Root object null if not found.
    *
    *
    */
   String getVcRootObjectId()
      throws AuthorizationException;

   /**
    * The provider calls this callback to mark cached user data invalid when permissions change.
    */
   void setInvalidationCallback(InvalidationCallback callback);

   /**
     * Check if the object (identified by objId) valid and is a descendant of any of the known parents in parentIds.
     */
   boolean isDescendantOf(String objId, Set<String> parentIds);

    /**
     * For a given object, returns all objects to which the authorization
     * depends on and the list of privileges that are required on each of
     * them for authorization on this object.
     *
     * It will return the privileges required. The logic to decide if user
     * or session is authorized for that privilege is in the authorizer (UserSessionManager).
     */
    AuthFilterFunction.AuthFilterInfo getAuthInfo(String objectId);
}
