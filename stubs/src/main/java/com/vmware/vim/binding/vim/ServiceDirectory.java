// Stand-in for the management server's API binding, which no registry serves: the server's
// directory of the services that run beside it. Its stand-in is
// com.vmware.vim.binding.impl.vim.ServiceDirectory_Impl.
package com.vmware.vim.binding.vim;

import com.vmware.vim.vmomi.core.Future;

public interface ServiceDirectory {
   enum ServiceProtocol { vimWebServices }

   interface ServiceEndpoint {
      String getKey();

      void setKey(String key);

      String getInstanceUuid();

      void setInstanceUuid(String instanceUuid);

      String getInstanceName();

      void setInstanceName(String instanceName);

      String getCertificate();

      void setCertificate(String certificate);

      String getSslThumbprint();

      void setSslThumbprint(String sslThumbprint);

      String getProtocol();

      void setProtocol(String protocol);

      String getUrl();

      void setUrl(String url);
   }

   void queryServiceEndpointList(Future<ServiceEndpoint[]> result);

   void registerService(ServiceEndpoint endpoint, Future<Void> result);

   void unregisterService(String key, Future<Void> result);
}
