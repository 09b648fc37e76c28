/*
 * Loads a keystore from a resource location, takes the certificate and private key stored under
 * its first alias, and derives the solution user name from the certificate subject's CN. All of
 * this happens in the constructor, so a bad path, a wrong password or a missing CN stops
 * construction, and the getters only return the cached values.
 */
package com.vmware.vim.dataservices.ssoauthentication.impl;

import com.vmware.vim.dataservices.provider.util.KeyStoreUtil;
import com.vmware.vim.dataservices.ssoauthentication.SolutionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * Dataservice registration info
 */
public class DataserviceSolutionInfo implements SolutionInfo {
   private String _name; // Solution user name
   private X509Certificate _certificate;
   private PrivateKey _privateKey;

   public DataserviceSolutionInfo(final String keystorePath, final String keystorePassword,
         final String keyPassword)
         throws IOException, NoSuchAlgorithmException, KeyStoreException, CertificateException,
            UnrecoverableKeyException {
      final KeyStore keystore = loadKeyStore(keystorePath, keystorePassword);
      cacheCertificateInfo(keystore, keyPassword);
   }

   private static KeyStore loadKeyStore(final String keystorePath, final String keystorePassword)
         throws IOException, NoSuchAlgorithmException, KeyStoreException, CertificateException {
      // Obtain dataservice keystore into memory
      final ResourceLoader rl = new DefaultResourceLoader();
      // DefaultResourceLoader resolves the path, so classpath-prefixed locations, URLs and plain
      // file paths are accepted.
      final Resource ksRes = rl.getResource(keystorePath);
      final InputStream ksInStream = ksRes.getInputStream();
      try {
         return KeyStoreUtil.loadKeyStore(ksInStream, keystorePassword);
      } finally {
         // The stream is closed even when loading the keystore throws.
         ksInStream.close();
      }
   }

   private void cacheCertificateInfo(final KeyStore keystore, final String keyPassword)
         throws CertificateEncodingException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException {
      // Only the first alias is used, and which alias comes first depends on the keystore
      // implementation. An empty keystore makes nextElement throw NoSuchElementException.
      final String alias = keystore.aliases().nextElement();
      this._certificate = (X509Certificate) keystore.getCertificate(alias);
      // KeyStore.getKey returns null when the alias holds only a certificate, which leaves the
      // private key null.
      this._privateKey = (PrivateKey) keystore.getKey(alias, keyPassword.toCharArray());
      this._name = getCommonName(this._certificate);
   }

   private static String getCommonName(final X509Certificate cert) {
      final X500Principal dn = cert.getSubjectX500Principal();
      // Example: the subject "CN=ds-user,OU=unit" splits into "CN=ds-user" and "OU=unit", and the
      // first part splits into "CN" and "ds-user", giving "ds-user". A value that contains an
      // escaped comma or an '=' is split too, and a CN cut up this way is skipped.
      final String[] names = dn.getName().split(",");
      for (final String name : names) {
         final String[] parts = name.split("=");
         if (parts.length == 2 && parts[0].trim().toUpperCase().equals("CN")) {
            return parts[1].trim();
         }
      }
      // Thrown out of the constructor when no CN part has exactly one '='.
      throw new IllegalStateException("Cannot find cn in certificate");
   }



   @Override
   public String getName() {
      return this._name;
   }

   @Override
   public X509Certificate getCertificate() {
      return this._certificate;
   }

   @Override
   public PrivateKey getPrivateKey() {
      return this._privateKey;
   }
}
