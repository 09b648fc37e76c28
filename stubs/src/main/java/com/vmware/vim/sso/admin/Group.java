// Stand-in for the sign-in service's admin client library, which no registry serves: a group
// found by PrincipalDiscovery.
package com.vmware.vim.sso.admin;

import com.vmware.vim.sso.PrincipalId;

public class Group implements Principal {
   private final PrincipalId _id;

   public Group(PrincipalId id) {
      _id = id;
   }

   @Override
   public PrincipalId getId() {
      return _id;
   }
}
