// Stand-in for the sign-in service's admin client library, which no registry serves: a client
// of the admin service.
package com.vmware.vim.sso.admin.client;

import com.vmware.vim.sso.admin.IdentitySourceManagement;
import com.vmware.vim.sso.admin.PrincipalDiscovery;
import com.vmware.vim.sso.admin.ServerConfigurator;

public interface AdminClient {
   IdentitySourceManagement getIdentitySourceManagement();

   PrincipalDiscovery getPrincipalDiscovery();

   ServerConfigurator getServerConfigurator();

   void dispose();
}
