// Stand-in for the sign-in service's client library, which no registry serves: the id of a user,
// solution user or group.
package com.vmware.vim.sso;

import java.util.Objects;

/**
 * A principal's name and the domain it belongs to. Equal when both are equal.
 */
public final class PrincipalId {
   private final String _name;
   private final String _domain;

   public PrincipalId(String name, String domain) {
      _name = name;
      _domain = domain;
   }

   public String getName() {
      return _name;
   }

   public String getDomain() {
      return _domain;
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof PrincipalId)) {
         return false;
      }
      PrincipalId other = (PrincipalId) o;
      return Objects.equals(_name, other._name)
            && Objects.equals(_domain, other._domain);
   }

   @Override
   public int hashCode() {
      return Objects.hash(_name, _domain);
   }

   /** For example "admin@system.local". */
   @Override
   public String toString() {
      return _name + "@" + _domain;
   }
}
