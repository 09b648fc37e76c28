/*
 * Turns a peer certificate into the SHA-1 thumbprint that Instance's trust manager looks up in the
 * certificate provider.
 */
package com.vmware.vim.query.server.federation.auth;

import com.vmware.vim.query.server.federation.auth.CertificateProvider.Thumbprint;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

public final class CertUtil {

   private CertUtil() {
   }

   /**
    * Failures to encode the certificate or to get the digest come back as AuthException.
    */
   public static Thumbprint getThumbprintFromCert(X509Certificate cert) throws AuthException {
      try {
         return new Thumbprint(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()));
      } catch (GeneralSecurityException e) {
         throw new AuthException(e);
      }
   }
}
