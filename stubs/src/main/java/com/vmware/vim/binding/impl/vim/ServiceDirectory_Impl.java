// Stand-in for the management server, which is not rebuilt: its service directory, kept
// in memory for the life of the process. Each call needs a logged-in client (SessionManager_Impl).
package com.vmware.vim.binding.impl.vim;

import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.impl.ClientImpl;
import com.vmware.vim.vmomi.core.Future;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServiceDirectory_Impl implements ServiceDirectory {
   /**
    * Static, so every client in the process shares this one directory, kept only in memory.
    */
   private static final Map<String, ServiceEndpoint> ENDPOINTS =
         new LinkedHashMap<String, ServiceEndpoint>();

   private final ClientImpl _client;

   /**
    * The reference is ignored: there is one directory whatever object it names.
    */
   public ServiceDirectory_Impl(ClientImpl client, ManagedObjectReference ref) {
      _client = client;
   }

   @Override
   public void queryServiceEndpointList(Future<ServiceEndpoint[]> result) {
      _client.call(() -> {
         SessionManager_Impl.checkLoggedIn(_client);
         synchronized (ENDPOINTS) {
            List<ServiceEndpoint> copies = new ArrayList<ServiceEndpoint>();
            for (ServiceEndpoint ep : ENDPOINTS.values()) {
               copies.add(copy(ep));
            }
            return copies.toArray(new ServiceEndpoint[copies.size()]);
         }
      }, result);
   }

   @Override
   public void registerService(ServiceEndpoint endpoint, Future<Void> result) {
      _client.call(() -> {
         SessionManager_Impl.checkLoggedIn(_client);
         synchronized (ENDPOINTS) {
            ENDPOINTS.put(endpoint.getKey(), copy(endpoint));
         }
         return null;
      }, result);
   }

   @Override
   public void unregisterService(String key, Future<Void> result) {
      _client.call(() -> {
         SessionManager_Impl.checkLoggedIn(_client);
         synchronized (ENDPOINTS) {
            ENDPOINTS.remove(key);
         }
         return null;
      }, result);
   }

   /**
    * What crosses the wire is a copy: the caller's object and the stored one stay apart.
    */
   private static ServiceEndpoint copy(ServiceEndpoint ep) {
      ServiceEndpointImpl c = new ServiceEndpointImpl();
      c.setKey(ep.getKey());
      c.setInstanceUuid(ep.getInstanceUuid());
      c.setInstanceName(ep.getInstanceName());
      c.setCertificate(ep.getCertificate());
      c.setSslThumbprint(ep.getSslThumbprint());
      c.setProtocol(ep.getProtocol());
      c.setUrl(ep.getUrl());
      return c;
   }

   public static class ServiceEndpointImpl implements ServiceEndpoint {
      private String _key;
      private String _instanceUuid;
      private String _instanceName;
      private String _certificate;
      private String _sslThumbprint;
      private String _protocol;
      private String _url;

      @Override
      public String getKey() {
         return _key;
      }

      @Override
      public void setKey(String key) {
         _key = key;
      }

      @Override
      public String getInstanceUuid() {
         return _instanceUuid;
      }

      @Override
      public void setInstanceUuid(String instanceUuid) {
         _instanceUuid = instanceUuid;
      }

      @Override
      public String getInstanceName() {
         return _instanceName;
      }

      @Override
      public void setInstanceName(String instanceName) {
         _instanceName = instanceName;
      }

      @Override
      public String getCertificate() {
         return _certificate;
      }

      @Override
      public void setCertificate(String certificate) {
         _certificate = certificate;
      }

      @Override
      public String getSslThumbprint() {
         return _sslThumbprint;
      }

      @Override
      public void setSslThumbprint(String sslThumbprint) {
         _sslThumbprint = sslThumbprint;
      }

      @Override
      public String getProtocol() {
         return _protocol;
      }

      @Override
      public void setProtocol(String protocol) {
         _protocol = protocol;
      }

      @Override
      public String getUrl() {
         return _url;
      }

      @Override
      public void setUrl(String url) {
         _url = url;
      }
   }
}
