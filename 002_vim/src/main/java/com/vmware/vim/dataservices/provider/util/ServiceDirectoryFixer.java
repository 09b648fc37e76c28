/*
 * Keeps this service's own endpoint in a remote ServiceDirectory current, reached through a vmomi
 * Client. The setters supply the key store location, password, instance UUID and port. init then
 * loads the key store and derives a PEM certificate and SSL thumbprint, and fix must run after it.
 * fix reads the service instance content to build the expected instance name, lists all endpoints,
 * unregisters stale ones, and either refreshes the matching endpoint's certificate and thumbprint
 * or registers a new endpoint. Each remote call is made with a BlockingFuture and waited on, so
 * the steps run strictly in order.
 */
package com.vmware.vim.dataservices.provider.util;

import com.vmware.vim.binding.impl.vim.ServiceDirectory_Impl;
import com.vmware.vim.binding.vim.InternalServiceInstanceContent;
import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vim.ServiceDirectory.ServiceEndpoint;
import com.vmware.vim.binding.vim.ServiceDirectory.ServiceProtocol;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.dataservices.vcplatform.impl.NetAddressUtil;
import com.vmware.vim.dataservices.vcplatform.impl.SSLUtil;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.Resource;

public class ServiceDirectoryFixer {

   private static final Log _log = LogFactory.getLog(ServiceDirectoryFixer.class);

   /**
    * Points at the root ServiceInstance object; it is shared by all instances and filled once in
    * the static block before any stub is created.
    */
   private static ManagedObjectReference VCSVC_INSTANCE = new ManagedObjectReference();

   static {
      VCSVC_INSTANCE.setType("ServiceInstance");
      VCSVC_INSTANCE.setValue("ServiceInstance");
   }

   private String _cert;
   private String _thumbprint;
   private String _qsUuid;
   private int _qsPort;
   private KeyStore _keyStore;
   private Resource _ksPath;
   private String _ksPassword;


   public void init() throws Exception {
      // Both path and password must be set; otherwise _keyStore stays null and the getCertificate
      // call below throws NullPointerException.
      if (_ksPath != null && _ksPassword != null) {
         this._keyStore = KeyStoreUtil.loadKeyStore(_ksPath.getInputStream(), _ksPassword);
      }
      // Only the first alias returned is used; an empty key store makes nextElement throw
      // NoSuchElementException.
      final Certificate cert = this._keyStore.getCertificate(_keyStore.aliases().nextElement());
      this._cert = KeyStoreUtil.pemEncode(cert);
      this._thumbprint = SSLUtil.getCertificateThumbprint(cert);
   }

   public void fix(final Client client) throws ExecutionException, InterruptedException {

      final ServiceInstance si = client.createStub(ServiceInstance.class,
                                                   VCSVC_INSTANCE);

      // get() blocks until the server answers, and a remote failure surfaces as
      // ExecutionException.
      Future<ServiceInstanceContent> sicFuture = new BlockingFuture<ServiceInstanceContent>();
      si.getContent(sicFuture);
      final ServiceInstanceContent sic = sicFuture.get();

      final String vcUuid = sic.getAbout().getInstanceUuid();
      // For instance UUID "abc" the expected instance name is "VSPHERE-INVENTORY-SERVICE/abc".
      final String qsInstanceName = String.format("VSPHERE-INVENTORY-SERVICE/%1$s", vcUuid);

      Future<InternalServiceInstanceContent> isicFuture = new BlockingFuture<InternalServiceInstanceContent>();
      si.retrieveInternalContent(isicFuture);
      final InternalServiceInstanceContent isic = isicFuture.get();

      final ServiceDirectory sd = client.createStub(ServiceDirectory.class,
                                                    isic.getServiceDirectory());

      Future<ServiceEndpoint[]> endpointsFuture = new BlockingFuture<ServiceEndpoint[]>();
      sd.queryServiceEndpointList(endpointsFuture);
      final ServiceEndpoint[] endpoints = endpointsFuture.get();

      // Stale entries are removed first; since a stale entry never matches both name and UUID,
      // updateEndpoint cannot pick one of them from the same array.
      removeStaleEndpoints(sd, endpoints, qsInstanceName);
      // A new endpoint is registered only when no entry matched both UUID and name.
      if (!updateEndpoint(sd, endpoints, qsInstanceName)) {
         addEndpoint(sd, qsInstanceName);
      }

   }

   private boolean updateEndpoint(final ServiceDirectory sd, final ServiceEndpoint[] endpoints, final String qsInstanceName)
           throws ExecutionException, InterruptedException {
      for (ServiceEndpoint ep : endpoints) {
         if (ep.getInstanceUuid().equals(_qsUuid)
          && ep.getInstanceName().equals(qsInstanceName)) {
            if (_log.isInfoEnabled()) {
               _log.info("Found my service endpoint: " + ep.getInstanceName());
            }

            final String key = ep.getKey();
            // Whitespace is stripped from both certificates so line breaks from chunked Base64 or
            // other PEM formatting do not count as a difference.
            final String regCert = ep.getCertificate() == null
                  ? null : ep.getCertificate().replaceAll("\\s+","");
            final String localCert = _cert.replaceAll("\\s+","");
            final String regTp = ep.getSslThumbprint();

            // A missing certificate or thumbprint, or any difference, replaces the entry:
            // unregister by key, then re-register the same endpoint object with only its
            // certificate and thumbprint changed.
            if (regCert == null
             || regTp == null
             || !regCert.equals(localCert)
             || !regTp.equals(_thumbprint)) {
               Future<Void> res = new BlockingFuture<Void>();
               sd.unregisterService(key, res);
               res.get();

               if (_log.isInfoEnabled()) {
                  _log.info("Replacing certificate/thumbprint in ServiceDirectory");
               }

               ep.setCertificate(_cert);
               ep.setSslThumbprint(_thumbprint);

               res = new BlockingFuture<Void>();
               sd.registerService(ep, res);
               res.get();
            }
            // Returns true even when nothing changed, so fix does not add a duplicate.
            return true;
         }
      }
      return false;
   }

   private void addEndpoint(final ServiceDirectory sd, final String qsInstanceName)
                      throws ExecutionException, InterruptedException {

      if (_log.isInfoEnabled()) {
         _log.info("Adding our endpoint to the Service Directory");
      }

      final ServiceEndpoint ep = new ServiceDirectory_Impl.ServiceEndpointImpl();
      // With UUID "q1" the key is "q1VIMWEBSVC".
      ep.setKey(String.format("%1$sVIMWEBSVC", this._qsUuid));
      ep.setCertificate(this._cert);
      ep.setInstanceName(qsInstanceName);
      ep.setInstanceUuid(this._qsUuid);
      ep.setProtocol(ServiceProtocol.vimWebServices.name());
      ep.setSslThumbprint(this._thumbprint);
      ep.setUrl(String.format("https://%1$s:%2$s",
                              NetAddressUtil.getHostName(),
                              this._qsPort));

      final Future<Void> res = new BlockingFuture<Void>();
      sd.registerService(ep, res);
      res.get();
   }

   // An endpoint is stale if it matches only our instance name or only our UUID.
   private void removeStaleEndpoints(final ServiceDirectory sd, final ServiceEndpoint[] endpoints, final String qsInstanceName)
           throws ExecutionException, InterruptedException {
      for (ServiceEndpoint ep : endpoints) {
         // For example, name "VSPHERE-INVENTORY-SERVICE/abc" with another UUID is removed, as is
         // our UUID under an old name; an entry matching neither is left alone.
         if (     (ep.getInstanceName().equals(qsInstanceName)
                && !ep.getInstanceUuid().equals(this._qsUuid))
              || (  !ep.getInstanceName().equals(qsInstanceName)
                  && ep.getInstanceUuid().equals(this._qsUuid))) {
            if (_log.isInfoEnabled()) {
               _log.info(String.format("Found dead service endpoint."
                                     + "  Id: %1$s Instance name: %2$s ",
                                        ep.getInstanceUuid(),
                                        ep.getInstanceName()));
            }

            final String key = ep.getKey();

            final BlockingFuture<Void> res = new BlockingFuture<Void>();
            sd.unregisterService(key, res);
            res.get();
         }
      }
   }

   /**
    * These setters feed init (path, password) and fix (UUID, port), so they must be called before
    * those methods.
    */
   public void setKeyStorePath(final Resource path) {
      this._ksPath = path;
   }

   public void setKeyStorePassword(final String password) {
      this._ksPassword = password;
   }

   public void setInstanceUuid(final String uuid) {
      this._qsUuid = uuid;
   }

   public void setPort(int port) {
      this._qsPort = port;
   }
}
