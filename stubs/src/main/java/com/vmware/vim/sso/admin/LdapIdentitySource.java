// Stand-in for the sign-in service's admin client library, which no registry serves: an LDAP
// identity source.
package com.vmware.vim.sso.admin;

import java.util.Collection;

public class LdapIdentitySource extends IdentitySource {
   public LdapIdentitySource(Collection<Domain> domains) {
      super(domains);
   }
}
