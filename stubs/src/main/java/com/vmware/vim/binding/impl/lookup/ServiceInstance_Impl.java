// Stand-in for the lookup service, which is not rebuilt: its root object, answered in
// memory.
package com.vmware.vim.binding.impl.lookup;

import com.vmware.vim.binding.lookup.ServiceContent;
import com.vmware.vim.binding.lookup.ServiceInstance;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.impl.ClientImpl;

public class ServiceInstance_Impl implements ServiceInstance {
   /**
    * Ignores both arguments; the real binding sends calls through them to the server.
    */
   public ServiceInstance_Impl(ClientImpl client, ManagedObjectReference ref) {
   }

   @Override
   public ServiceContent retrieveServiceContent() {
      ManagedObjectReference ref = new ManagedObjectReference();
      ref.setType("LookupService");
      ref.setValue("LookupService");
      ServiceContent content = new ServiceContent();
      content.setLookupService(ref);
      return content;
   }
}
