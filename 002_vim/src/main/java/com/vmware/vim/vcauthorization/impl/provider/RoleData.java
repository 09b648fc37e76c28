package com.vmware.vim.vcauthorization.impl.provider;

import java.util.Iterator;
import java.util.List;

/**
 * Role as represented in the value object.
 */
public final class RoleData {

   /** The role id. */
   private int _roleId = 0;

   /** The privilege ids. */
   private List<String> _privilegeIds;

   /**
    * Package-visible and not final, so code in this package can change the name after
    * construction.
    */
   String _roleName;

   /**
    * Public constructor.
    * 
    * @param roleName the given role name
    * @param roleId the role id
    * @param privilegeIds the list of privilege id values
    */
   public RoleData(final String roleName, final int roleId, final List<String> privilegeIds) {

      _roleId = roleId;
      // The list is kept by reference, so later changes made by the caller show through
      // getPrivilegeIds. A null list makes that method throw NullPointerException.
      _privilegeIds = privilegeIds;
      _roleName = roleName;

   }

   public int getId() {
      return _roleId;
   }

   public String getName() {
      return _roleName;
   }

   public Iterator<String> getPrivilegeIds() {
      return _privilegeIds.iterator();
   }

}
