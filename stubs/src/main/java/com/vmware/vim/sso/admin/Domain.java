// Stand-in for the sign-in service's admin client library, which no registry serves: a domain of
// an identity source, with its alias (null when it has none).
package com.vmware.vim.sso.admin;

public class Domain {
   private final String _name;
   private final String _alias;

   public Domain(String name, String alias) {
      _name = name;
      _alias = alias;
   }

   public String getName() {
      return _name;
   }

   public String getAlias() {
      return _alias;
   }
}
