// Stand-in for the management server, which is not rebuilt: its root object, answered in
// memory. The server's instance UUID is the setting mgmt.instanceUuid (a system property), else one
// made at random when the class loads.
package com.vmware.vim.binding.impl.vim;

import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.InternalServiceInstanceContent;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.impl.ClientImpl;
import com.vmware.vim.vmomi.core.Future;

import java.util.UUID;

public class ServiceInstance_Impl implements ServiceInstance {
   /**
    * A random UUID changes at each start, whereas a real server keeps one instance UUID.
    */
   private static final String INSTANCE_UUID =
         System.getProperty("mgmt.instanceUuid", UUID.randomUUID().toString());

   private final ClientImpl _client;

   public ServiceInstance_Impl(ClientImpl client, ManagedObjectReference ref) {
      _client = client;
   }

   static ManagedObjectReference moRef(String type) {
      ManagedObjectReference ref = new ManagedObjectReference();
      ref.setType(type);
      ref.setValue(type);
      return ref;
   }

   @Override
   public ServiceInstanceContent getContent() {
      // Fills only the session manager and the instance UUID; the real content carries many more
      // references.
      AboutInfo about = new AboutInfo();
      about.setInstanceUuid(INSTANCE_UUID);
      ServiceInstanceContent content = new ServiceInstanceContent();
      content.setSessionManager(moRef("SessionManager"));
      content.setAbout(about);
      return content;
   }

   @Override
   public void getContent(Future<ServiceInstanceContent> result) {
      _client.call(this::getContent, result);
   }

   @Override
   public InternalServiceInstanceContent retrieveInternalContent() {
      InternalServiceInstanceContent content = new InternalServiceInstanceContent();
      content.setServiceDirectory(moRef("ServiceDirectory"));
      content.setProxyService(moRef("ProxyService"));
      return content;
   }

   @Override
   public void retrieveInternalContent(Future<InternalServiceInstanceContent> result) {
      _client.call(this::retrieveInternalContent, result);
   }
}
