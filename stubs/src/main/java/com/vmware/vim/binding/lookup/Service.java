// Stand-in for the lookup service's API binding, which no registry serves: a registered service.
package com.vmware.vim.binding.lookup;

public class Service {
   private ServiceEndpoint[] _endpoints;

   public ServiceEndpoint[] getEndpoints() {
      return _endpoints;
   }

   public void setEndpoints(ServiceEndpoint[] endpoints) {
      _endpoints = endpoints;
   }
}
