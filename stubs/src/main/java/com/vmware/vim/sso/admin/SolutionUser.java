// Stand-in for the sign-in service's admin client library, which no registry serves: a solution
// user found by PrincipalDiscovery.
package com.vmware.vim.sso.admin;

import com.vmware.vim.sso.PrincipalId;

public class SolutionUser implements Principal {
   private final PrincipalId _id;

   public SolutionUser(PrincipalId id) {
      _id = id;
   }

   @Override
   public PrincipalId getId() {
      return _id;
   }
}
