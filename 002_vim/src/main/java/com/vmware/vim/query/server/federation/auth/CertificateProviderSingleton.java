package com.vmware.vim.query.server.federation.auth;

/**
 * The certificate provider that the federation checks its peers against.
 */
public final class CertificateProviderSingleton {
   private static volatile CertificateProvider _instance;

   private CertificateProviderSingleton() {
   }

   public static void setInstance(CertificateProvider provider) {
      _instance = provider;
   }

   public static CertificateProvider getInstance() {
      return _instance;
   }
}
