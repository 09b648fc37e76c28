// Stand-in for the sign-in service's admin client library, which no registry serves: an identity
// source and its domains.
package com.vmware.vim.sso.admin;

import java.util.Collection;

public class IdentitySource {
   private final Collection<Domain> _domains;

   public IdentitySource(Collection<Domain> domains) {
      _domains = domains;
   }

   public Collection<Domain> getDomains() {
      return _domains;
   }
}
