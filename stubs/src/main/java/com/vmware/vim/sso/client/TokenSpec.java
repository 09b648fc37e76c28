// Stand-in for the sign-in service's token client library, which no registry serves: what token to
// ask for. The stand-in's tokens do not expire, so the lifetime is taken and not used.
package com.vmware.vim.sso.client;

public final class TokenSpec {
   private TokenSpec() {
   }

   public static class Builder {
      public Builder(long lifetimeSeconds) {
      }

      public TokenSpec createTokenSpec() {
         return new TokenSpec();
      }
   }
}
