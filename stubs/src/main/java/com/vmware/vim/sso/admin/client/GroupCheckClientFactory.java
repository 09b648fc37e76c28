// Stand-in for the sign-in service's admin client library, which no registry serves: creates group
// check clients signed in with a token.
package com.vmware.vim.sso.admin.client;

public interface GroupCheckClientFactory {
   GroupCheckClient createGroupCheckClient(ClientConfiguration config)
         throws InvalidCredentialsException;
}
