package com.vmware.vim.dataservices.ssoauthentication;

import java.security.cert.X509Certificate;

/**
 * Provides callback mechanism for CertificateProvider to consume new trusted certificates
 */
public interface CertificateConsumer {
   /**
    * Called to update the list of current root certificates.
    * @param newCertificates Set of trusted root certificates
    */
   void updateCertificate(X509Certificate[] newCertificates);

}
