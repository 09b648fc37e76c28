// Stand-in for the sign-in service's admin client library, which no registry serves: the identity
// sources of the service: local OS, system, LDAP and native AD. A missing source is null.
package com.vmware.vim.sso.admin;

import java.util.Collection;

public class IdentitySources {
   private final IdentitySource _localOS;
   private final IdentitySource _system;
   private final Collection<LdapIdentitySource> _ldaps;
   private final IdentitySource _nativeAD;

   public IdentitySources(IdentitySource localOS, IdentitySource system,
         Collection<LdapIdentitySource> ldaps, IdentitySource nativeAD) {
      _localOS = localOS;
      _system = system;
      _ldaps = ldaps;
      _nativeAD = nativeAD;
   }

   public IdentitySource getLocalOS() {
      return _localOS;
   }

   public IdentitySource getSystem() {
      return _system;
   }

   public Collection<LdapIdentitySource> getLdaps() {
      return _ldaps;
   }

   public IdentitySource getNativeAD() {
      return _nativeAD;
   }
}
