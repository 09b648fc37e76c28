// Stand-in for the sign-in service's admin client library, which no registry serves: how a client
// signs in.
package com.vmware.vim.sso.admin.client;

import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;

public class ClientConfiguration {
   private final AuthenticationData _authData;

   public ClientConfiguration(AuthenticationData authData) {
      _authData = authData;
   }

   public AuthenticationData getAuthenticationData() {
      return _authData;
   }

   /**
    * The token a client signs in with. The private key of a holder-of-key token is taken but not
    * used, since the stand-in signs no requests.
    */
   public static class AuthenticationData {
      private final SamlToken _token;

      public AuthenticationData(SamlToken token) {
         _token = token;
      }

      public AuthenticationData(SamlToken token, PrivateKey key) {
         _token = token;
      }

      public SamlToken getToken() {
         return _token;
      }
   }
}
