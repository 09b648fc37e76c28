// Stand-in for the management server's API binding, which no registry serves: what the server is.
package com.vmware.vim.binding.vim;

public class AboutInfo {
   private String _instanceUuid;

   public String getInstanceUuid() {
      return _instanceUuid;
   }

   public void setInstanceUuid(String instanceUuid) {
      _instanceUuid = instanceUuid;
   }
}
