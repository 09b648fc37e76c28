package com.vmware.vim.vcauthorization.impl.provider;

import java.util.Collection;

/**
 * Value object to hold roles and privileges.
 */
public class RolesAndPrivilegesData {

   /** A collection of roles. */
   private final Collection<RoleData> _roles;

   /** A collection of privileges. */
   private final Collection<PrivilegeData> _privileges;

   /**
    * Constructor.
    * 
    * @param roles the roles
    * @param privileges the privileges
    */
   public RolesAndPrivilegesData(final Collection<RoleData> roles, final Collection<PrivilegeData> privileges) {
      // Both collections are kept by reference and returned as-is by the getters, so holders share
      // them and see any later changes.
      _roles = roles;
      _privileges = privileges;
   }

   /**
    * @return Returns the roles specified by the value object.
    */
   Collection<RoleData> getRoles() {
      return _roles;
   }

   /**
    * @return Returns the privileges specified by the value object.
    */
   Collection<PrivilegeData> getPrivileges() {
      return _privileges;
   }
}
