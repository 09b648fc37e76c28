package com.vmware.vim.vcauthorization.impl;

import com.vmware.vim.vcauthorization.Principal;

/**
 * A permission consists of a principal (user or group), a role id and a
 * propagate flag.  This permission is on a given entity (given by its objectid)
 * and is in effect for all privileges corresponding to the roleid
 */
public final class Permission {

   private String _objectId;
   private Principal _principal;
   private int _roleId;
   private boolean _propagate;

   /**
    * There are no setters, so the fields never change after construction. propagate decides
    * whether UserDataEntry also copies the role's privileges into its propagated set.
    */
   public Permission(String objectId,
                     Principal principal,
                     int roleId,
                     boolean propagate) {
      _objectId = objectId;
      _principal = principal;
      _roleId = roleId;
      _propagate = propagate;
   }

   public String getObjectId() {
      return _objectId;
   }

   public Principal getPrincipal() {
      return _principal;
   }

   public int getRoleId() {
      return _roleId;
   }

   public boolean getPropagate() {
      return _propagate;
   }

   @Override
   public String toString() {
      // Throws NullPointerException if the principal is null.
      return "\nPermission on: obj:" + _objectId +
      " principal:" + _principal.getName() + " roleid: " + _roleId +
      " propagate: " + _propagate;
   }
}
