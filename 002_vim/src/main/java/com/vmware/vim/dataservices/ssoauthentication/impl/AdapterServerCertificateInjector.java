/*
 * Keeps the AdapterServer's list of trusted STS certificates in step with a CertificateProvider.
 * The constructor registers a callback that turns each pushed certificate array into a list and
 * hands it to the AdapterServer. It then asks the provider once without forcing a refresh.
 * updateTrustedCertificates asks again with a forced refresh and logs the outcome.
 */
package com.vmware.vim.dataservices.ssoauthentication.impl;

import com.vmware.vim.dataservices.ssoauthentication.CertificateConsumer;
import com.vmware.vim.dataservices.ssoauthentication.CertificateProvider;
import com.vmware.vim.query.server.authentication.CertificateInjector;
import com.vmware.vim.vmomi.server.AdapterServer;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registers with the CertificateProvider and injects the trusted
 * STS certificates it supplies into the AdapterServer.
 */
public class AdapterServerCertificateInjector implements CertificateInjector {
   private static final Log _log = LogFactory.getLog(AdapterServerCertificateInjector.class);
   private final AdapterServer _adapterServer;
   private final CertificateProvider _certProvider;



   public AdapterServerCertificateInjector(
         AdapterServer adapterServer,
         CertificateProvider certProvider) {
      _adapterServer = adapterServer;
      _certProvider = certProvider;

      // Registered before the initial load, so the callback is already in place the first time the
      // provider is queried.
      _certProvider.registerCertificateConsumer(new CertificateConsumer() {
         @Override
         public void updateCertificate(X509Certificate[] certs) {
            List<X509Certificate> trustedCerts = Arrays.asList(certs);
            _adapterServer.setSTSCertificates(trustedCerts);
         }
      });
      // initial load of the trusted certificates, without forcing a refresh
      internalUpdateTrustedCertificates(false);
   }

   /**
    * Forces a refresh of the trusted root certificates from the provider.
    */
   @Override
   public synchronized void updateTrustedCertificates() {
      boolean updated = internalUpdateTrustedCertificates(true);
      if (updated) {
         if (_log.isDebugEnabled()) {
            _log.debug("Successfully updated STS certificates into adapter server");
         }
      }
      else if (_log.isWarnEnabled()) {
         _log.warn("Failed to inject trusted root certificates into AdapterServer");
      }
   }

   /**
    * Reports only whether the provider returned a non-null array; in this class the certificates
    * reach the AdapterServer only through the registered callback.
    */
   private boolean internalUpdateTrustedCertificates(boolean refresh) {
      X509Certificate[] certs = _certProvider.getTrustedRootCertificates(refresh);
      return certs != null;
   }
}
