// Stand-in for the sign-in service's admin client library, which no registry serves: a client
// of the group check service.
package com.vmware.vim.sso.admin.client;

import com.vmware.vim.sso.admin.GroupChecker;

public interface GroupCheckClient {
   GroupChecker getGroupChecker();

   void dispose();
}
