// Stand-in for the lookup service's API binding, which no registry serves: the lookup service's root
// object. Its stand-in is com.vmware.vim.binding.impl.lookup.ServiceInstance_Impl.
package com.vmware.vim.binding.lookup;

public interface ServiceInstance {
   ServiceContent retrieveServiceContent();
}
