// Stand-in for the sign-in service's admin client library, which no registry serves: creates admin
// clients, signed in with a token or anonymous.
package com.vmware.vim.sso.admin.client;

public interface AdminClientFactory {
   AdminClient createAdminClient(ClientConfiguration config) throws InvalidCredentialsException;

   AdminClient createAdminClient();
}
