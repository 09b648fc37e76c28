// Stand-in for the management server's API binding, which no registry serves: the server's HTTP proxy.
// Its stand-in is com.vmware.vim.binding.impl.vim.ProxyService_Impl.
package com.vmware.vim.binding.vim;

public interface ProxyService {
   int getHttpPort();
}
