// Stand-in for the management server, which is not rebuilt: its HTTP proxy's port, the
// setting mgmt.httpPort (a system property), 80 by default.
package com.vmware.vim.binding.impl.vim;

import com.vmware.vim.binding.vim.ProxyService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.impl.ClientImpl;

public class ProxyService_Impl implements ProxyService {
   public ProxyService_Impl(ClientImpl client, ManagedObjectReference ref) {
   }

   @Override
   public int getHttpPort() {
      return Integer.getInteger("mgmt.httpPort", 80);
   }
}
