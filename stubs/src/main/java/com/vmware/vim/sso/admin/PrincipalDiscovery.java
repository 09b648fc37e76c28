// Stand-in for the sign-in service's admin client library, which no registry serves: the lookup
// of users, solution users and groups. Each returns null when there is no such principal.
package com.vmware.vim.sso.admin;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.admin.exception.ServiceException;

public interface PrincipalDiscovery {
   PersonUser findPersonUser(PrincipalId id) throws ServiceException;

   SolutionUser findSolutionUser(String name) throws ServiceException;

   Group findGroup(PrincipalId id) throws ServiceException;
}
