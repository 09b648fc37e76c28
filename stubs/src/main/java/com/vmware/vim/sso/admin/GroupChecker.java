// Stand-in for the sign-in service's admin client library, which no registry serves: the group
// membership check.
package com.vmware.vim.sso.admin;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.admin.exception.ServiceException;

import java.util.Set;

public interface GroupChecker {
   /** Every group the principal belongs to, directly or through other groups. */
   Set<PrincipalId> findAllParentGroups(PrincipalId id) throws ServiceException;
}
