// Stand-in for the sign-in service's admin client library, which no registry serves: a user,
// solution user or group as the service's principal discovery returns it.
package com.vmware.vim.sso.admin;

import com.vmware.vim.sso.PrincipalId;

public interface Principal {
   PrincipalId getId();
}
