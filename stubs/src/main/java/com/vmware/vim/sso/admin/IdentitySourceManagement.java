// Stand-in for the sign-in service's admin client library, which no registry serves: reads the
// identity sources (the domains the service knows).
package com.vmware.vim.sso.admin;

import com.vmware.vim.sso.admin.exception.ServiceException;

public interface IdentitySourceManagement {
   IdentitySources get() throws ServiceException;
}
