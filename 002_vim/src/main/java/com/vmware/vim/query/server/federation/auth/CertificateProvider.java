package com.vmware.vim.query.server.federation.auth;

import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Gives the certificates of the federation peers, by thumbprint.
 */
public interface CertificateProvider {

   /**
    * The SHA-1 digest of a certificate's DER encoding.
    */
   final class Thumbprint {
      private final byte[] _digest;

      public Thumbprint(byte[] digest) {
         _digest = digest.clone();
      }

      @Override
      public boolean equals(Object o) {
         return o instanceof Thumbprint && Arrays.equals(_digest, ((Thumbprint) o)._digest);
      }

      @Override
      public int hashCode() {
         return Arrays.hashCode(_digest);
      }
   }

   /**
    * Returns the certificate with the thumbprint, or null.
    */
   X509Certificate getCertificate(Thumbprint thumbprint);
}
