// Stand-in for the management server's API binding, which no registry serves: the server's root
// object. Its stand-in is com.vmware.vim.binding.impl.vim.ServiceInstance_Impl.
package com.vmware.vim.binding.vim;

import com.vmware.vim.vmomi.core.Future;

public interface ServiceInstance {
   ServiceInstanceContent getContent();

   void getContent(Future<ServiceInstanceContent> result);

   InternalServiceInstanceContent retrieveInternalContent();

   void retrieveInternalContent(Future<InternalServiceInstanceContent> result);
}
