// Stand-in for the sign-in service's token client library, which no registry serves: how to reach
// the token service and which certificate a solution user holds. The stand-in answers in this
// process, so the connection settings and the trusted roots are taken and not used.
package com.vmware.vim.sso.client;

import java.net.URL;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HostnameVerifier;

public class SecurityTokenServiceConfig {
   private final HolderOfKeyConfig _holderOfKeyConfig;

   public SecurityTokenServiceConfig(ConnectionConfig connectionConfig,
         X509Certificate[] trustedRootCertificates, ExecutorService executor,
         HolderOfKeyConfig holderOfKeyConfig) {
      _holderOfKeyConfig = holderOfKeyConfig;
   }

   public HolderOfKeyConfig getHolderOfKeyConfig() {
      return _holderOfKeyConfig;
   }

   public void setTrustedRootCertificates(X509Certificate[] trustedRootCertificates) {
   }

   public static class ConnectionConfig {
      public ConnectionConfig(URL url, X509Certificate[] trustedCertificates,
            HostnameVerifier verifier) {
      }
   }

   /** The solution user's key and certificate; the stand-in matches the certificate only. */
   public static class HolderOfKeyConfig {
      private final X509Certificate _certificate;

      public HolderOfKeyConfig(PrivateKey privateKey, X509Certificate certificate,
            Provider provider) {
         _certificate = certificate;
      }

      public X509Certificate getCertificate() {
         return _certificate;
      }
   }
}
