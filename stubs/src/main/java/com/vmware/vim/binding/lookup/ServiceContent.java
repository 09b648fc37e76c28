// Stand-in for the lookup service's API binding, which no registry serves: the root object's content.
package com.vmware.vim.binding.lookup;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ServiceContent {
   private ManagedObjectReference _lookupService;

   public ManagedObjectReference getLookupService() {
      return _lookupService;
   }

   public void setLookupService(ManagedObjectReference lookupService) {
      _lookupService = lookupService;
   }
}
