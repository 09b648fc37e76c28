// Stand-in for the binding data object of the data service's provider API, which no registry
// serves: the record of a registered provider (its id, its product and the URI of its feed).
package com.vmware.vim.binding.dataservice.provider;

import java.net.URI;

public class ProviderConfiguration {
   private String _providerUuid;
   private String _product;
   private URI _providerFeed;

   public String getProviderUuid() {
      return _providerUuid;
   }

   public void setProviderUuid(String providerUuid) {
      _providerUuid = providerUuid;
   }

   public String getProduct() {
      return _product;
   }

   public void setProduct(String product) {
      _product = product;
   }

   public URI getProviderFeed() {
      return _providerFeed;
   }

   public void setProviderFeed(URI providerFeed) {
      _providerFeed = providerFeed;
   }
}
