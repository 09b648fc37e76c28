package com.vmware.vim.dataservices.ssoauthentication;

import java.security.cert.X509Certificate;

/**
 * Supplies trusted root certificates and notifies registered consumers
 */
public interface CertificateProvider {
   /**
    * When force is true, a refresh is requested. Callers treat a null result as failure.
    */
   X509Certificate[] getTrustedRootCertificates(boolean force);
   void registerCertificateConsumer(CertificateConsumer consumer);
}
