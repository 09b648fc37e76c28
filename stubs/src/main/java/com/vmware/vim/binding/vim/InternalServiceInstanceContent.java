// Stand-in for the management server's API binding, which no registry serves: the server's internal
// content (its service directory and its proxy service).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class InternalServiceInstanceContent {
   private ManagedObjectReference _serviceDirectory;
   private ManagedObjectReference _proxyService;

   public ManagedObjectReference getServiceDirectory() {
      return _serviceDirectory;
   }

   public void setServiceDirectory(ManagedObjectReference serviceDirectory) {
      _serviceDirectory = serviceDirectory;
   }

   public ManagedObjectReference getProxyService() {
      return _proxyService;
   }

   public void setProxyService(ManagedObjectReference proxyService) {
      _proxyService = proxyService;
   }
}
