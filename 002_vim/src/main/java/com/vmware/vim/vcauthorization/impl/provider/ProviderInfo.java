/*
 * Pairs a provider configuration with its library path, a generation number and a root string. The
 * path is fixed at construction, while the generation and root can be updated.
 */
package com.vmware.vim.vcauthorization.impl.provider;

import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;

public class ProviderInfo
{
   private long _generation;
   private ProviderConfiguration _provider;
   private String _libPath;
   private String root;

   ProviderInfo( ProviderConfiguration provider )
   {
      _provider = provider;
      _generation = 0;
      // For product vpx and uuid u1 this gives "/vpx/u1", the same form
      // PermissionsCache.loadPermission builds.
      _libPath = "/" + provider.getProduct() + "/" + provider.getProviderUuid();
   }

   public String getLibraryPath()
   {
      return _libPath;
   }

   public long getGeneration()
   {
      return _generation;
   }

   public ProviderConfiguration getProvider()
   {
      return _provider;
   }

   /**
    * Package-private, so only code in this package can change the generation.
    */
   void setGeneration( long gen )
   {
      _generation = gen;
   }
   
   public String getRoot() {
	return root;
}

public void setRoot(String root) {
	this.root = root;
}
}
