/*
 * Builds text forms of a certificate, either chunked Base64 alone or wrapped in PEM BEGIN/END
 * lines, and loads a PKCS12 key store from a stream, closing the stream whether or not loading
 * succeeds.
 */
package com.vmware.vim.dataservices.provider.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

import org.apache.commons.codec.binary.Base64;

public class KeyStoreUtil {

   public static String pemEncode(final Certificate cert) throws CertificateEncodingException {
      final StringBuffer result = new StringBuffer();
      result.append("-----BEGIN CERTIFICATE-----\n");
      result.append(encode(cert));
      result.append("-----END CERTIFICATE-----\n");
      return result.toString();
   }

   public static String encode(final Certificate cert) throws CertificateEncodingException {
      // Chunked Base64 splits the encoded bytes into 76-character lines ending in CRLF, so the END
      // marker in pemEncode starts on its own line.
      return new String(Base64.encodeBase64(cert.getEncoded(), true /*isChunked*/));
   }

   public static KeyStore loadKeyStore(final InputStream ksStream, final String password)
                                               throws KeyStoreException, IOException,
                                                      NoSuchAlgorithmException, CertificateException {
      try {
         final KeyStore keystore = KeyStore.getInstance("PKCS12");
         // A null password throws NullPointerException here, and the finally block still closes
         // the stream.
         keystore.load(ksStream, password.toCharArray());
         return keystore;
      } finally {
         ksStream.close();
      }
   }
}
