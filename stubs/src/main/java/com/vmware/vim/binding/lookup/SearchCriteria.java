// Stand-in for the lookup service's API binding, which no registry serves: what a find looks for.
package com.vmware.vim.binding.lookup;

import java.net.URI;

public class SearchCriteria {
   private String _viSite;
   private URI _serviceType;

   public String getViSite() {
      return _viSite;
   }

   public void setViSite(String viSite) {
      _viSite = viSite;
   }

   public URI getServiceType() {
      return _serviceType;
   }

   public void setServiceType(URI serviceType) {
      _serviceType = serviceType;
   }
}
