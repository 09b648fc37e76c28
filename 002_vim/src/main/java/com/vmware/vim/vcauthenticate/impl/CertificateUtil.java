/*
 * Loads one private key and its certificate from a configured keystore, signs data with that key,
 * and checks signatures from other instances against their certificates. Those certificates come
 * from a store, through a prepared XQuery over service directory entries. The setters must run
 * before init(). init() prepares the query and then loads the keystore, and both signing and
 * verification depend on the state it leaves. A thumbprint helper turns colon-separated hex text
 * into raw bytes.
 */
package com.vmware.vim.vcauthenticate.impl;

import com.vmware.vim.dataservices.vcplatform.impl.SSLUtil;
import com.vmware.vim.query.server.store.PreparedQuery;
import com.vmware.vim.query.server.store.QueryResultIterator;
import com.vmware.vim.query.server.store.SessionPool;
import com.vmware.vim.query.server.store.Store;
import com.vmware.vim.query.server.store.exception.QueryException;
import com.vmware.vim.query.server.store.exception.StoreException;
import com.vmware.vim.vcauthenticate.exception.CertificateLoadException;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.Resource;

/**
 * Utility class to read certificates from the keystore
 *
 */
public class CertificateUtil {

   private static final Log _log = LogFactory
         .getLog(CertificateUtil.class);

   /**
    * The signature algorithm follows the key algorithm: an "RSA" key gets SHA1withRSA and every
    * other key algorithm gets SHA1withDSA.
    */
   public static final String ALGO_RSA = "RSA";
   public static final String ALGO_SIGNATURE_SHA1_WITH_RSA = "SHA1withRSA";
   public static final String ALGO_SIGNATURE_SHA1_WITH_DSA = "SHA1withDSA";

   public static final byte[] CERT_TOKEN_HEADER = new byte[] { 0x56, 0x49, 0x4d, 0x43, 0x52, 0x54 }; /* VIMCRT */
   public static final byte CERT_TOKEN_TYPE_INIT = 0x01;
   public static final byte CERT_TOKEN_TYPE_CHALLENGE = 0x02;
   public static final byte CERT_TOKEN_TYPE_SIGNATURE = 0x03;

   /**
    * The query returns every vim25 service element under any ServiceDirectory;
    * getCertificateForInstance picks out a single instance in Java, not in XQuery.
    */
   private static final String XQUERY_SERVICE_DIRECTORY = 
         "declare namespace vim25 = \"urn:vim25\";\n" +
         "let $services := //vim25:ServiceDirectory/vim25:service\n" +
         "\n" +
         "return ($services)";

   /**
    * The prepared query is registered with the store under this class's simple name.
    */
   private static final String XQUERY_SERVICE_DIRECTORY_NAME = CertificateUtil.class.getSimpleName();
   
   /**
    * _cert and _key always come from the same private key entry and are set together in
    * initKeystore.
    */
   private Certificate _cert;
   private PrivateKey _key;
   /**
    * Holds the upper-cased thumbprint once init succeeds; while it is null,
    * getLocalThumbprintBytes yields an empty array.
    */
   private String _sslThumbprint;
   private KeyStore _keyStore;
   /**
    * Prepared once by init and reused by every certificate lookup.
    */
   private PreparedQuery _query;
   private Store _store;
   private SessionPool _sessionPool;

   /**
    * The path, keystore password and keystore type must be set before init, because initKeystore
    * dereferences each one; only the key password may stay null.
    */
   private Resource _keystorePath;
   private String _keystorePassword;
   private String _keyPassword;
   private String _keystoreType;

   public void setKeystorePath(Resource path)
   {
      _keystorePath = path;
   }

   public void setKeystorePassword(String password)
   {
      _keystorePassword = password;
   }

   public void setKeyPassword(String password)
   {
      _keyPassword = password;
   }

   public void setKeystoreType(String keystoreType)
   {
      _keystoreType = keystoreType;
   }

   public void setStore(Store store)
   {
      _store = store;
   }

   public void setSessionPool(SessionPool pool)
   {
      _sessionPool = pool;
   }

   /**
    * The prepared query is created first, so a store failure stops init before the keystore is
    * read; both steps must succeed before signing or verifying.
    */
   public void init() throws CertificateLoadException {
      initPreparedQuery();
      initKeystore();
   }

   private void initPreparedQuery() {
      try {
         _query = _store.createPreparedQuery(
            XQUERY_SERVICE_DIRECTORY,
            XQUERY_SERVICE_DIRECTORY_NAME);
      } catch (QueryException e) {
         // Query and store errors are rethrown unchecked, so they leave init without being wrapped
         // in CertificateLoadException.
         throw new IllegalStateException(e);
      } catch (StoreException e) {
         throw new IllegalStateException(e);
      }
   }

   private void initKeystore() throws CertificateLoadException {
      if (_log.isInfoEnabled()) {
         _log.info("Loading local SSL certificate and private key");
      }
      try {
         _keyStore = KeyStore.getInstance(_keystoreType);
         InputStream keystoreStream = _keystorePath.getInputStream();
         try {
            // The finally closes the stream even when load fails on a wrong password or a bad
            // format.
            _keyStore.load(keystoreStream, _keystorePassword.toCharArray());
         } finally {
            keystoreStream.close();
         }

         Enumeration<String> aliases = _keyStore.aliases();

         //use the keystore password if the key password isn't provided
         if (_keyPassword == null) {
            _keyPassword = _keystorePassword;
         }
         // One protection object holding the key password is used for every entry, so an entry
         // under a different password raises UnrecoverableEntryException and fails init.
         KeyStore.PasswordProtection pp =
            new KeyStore.PasswordProtection(_keyPassword.toCharArray());
         _key = null;
         // Only the first private key entry in the keystore's enumeration order is used;
         // certificate-only aliases are skipped and later key entries are ignored.
         while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (!_keyStore.isKeyEntry(alias)) {
               continue;
            }
            KeyStore.Entry entry = _keyStore.getEntry(alias, pp);
            if (entry instanceof KeyStore.PrivateKeyEntry) {
               KeyStore.PrivateKeyEntry prEntry = (KeyStore.PrivateKeyEntry)entry;
               _key = prEntry.getPrivateKey();
               _cert = prEntry.getCertificate();
               break;
            }
         }
         if (_key == null) {
            throw new CertificateLoadException("private key not found in keystore");
         }
         _sslThumbprint = SSLUtil.getCertificateThumbprint(_cert);
      } catch (NoSuchAlgorithmException e) {
         // Every checked keystore failure is wrapped with the same message, and the original
         // exception is kept as the cause.
         throw new CertificateLoadException("Error loading certificate/private key", e);
      } catch (UnrecoverableEntryException e) {
         throw new CertificateLoadException("Error loading certificate/private key", e);
      } catch (KeyStoreException e) {
         throw new CertificateLoadException("Error loading certificate/private key", e);
      } catch (IOException e) {
         throw new CertificateLoadException("Error loading certificate/private key", e);
      } catch (CertificateException e) {
         throw new CertificateLoadException("Error loading certificate/private key", e);
      }

      if (null == _sslThumbprint) {
         throw new CertificateLoadException(
                  "Failed to read local SSL certificate");
      }
      // ensure upper case of the certificate thumbprint
      _sslThumbprint = _sslThumbprint.toUpperCase();
      // Init also fails if the certificate cannot be encoded or encodes to zero bytes.
      byte[] certEncoded;
      try {
         certEncoded = _cert.getEncoded();
      } catch (CertificateEncodingException cee) {
         throw new CertificateLoadException(
               "Error reading certificate encoding: " + cee.getMessage(), cee);
      }
      if (null == certEncoded || certEncoded.length == 0)
         throw new CertificateLoadException("Certificate length invalid");
   }


   /**
    * Signs len bytes of buffer from off with the key loaded by init and returns the raw signature.
    * Any exception is logged and turned into null, including the one from a null key before init,
    * so callers must check the result.
    */
   public byte[] signWithLocalCertificate(
         byte[] buffer,
         int off,
         int len) {
      try {
         String sigAlgo = null;
         if (_key.getAlgorithm().equals(ALGO_RSA)) {
            sigAlgo = ALGO_SIGNATURE_SHA1_WITH_RSA;
         } else {
            sigAlgo = ALGO_SIGNATURE_SHA1_WITH_DSA;
         }

         Signature sig = Signature.getInstance(sigAlgo);
         sig.initSign(_key);
         sig.update(buffer, off, len);
         return sig.sign();
      } catch (Exception e) {
         if (_log.isErrorEnabled()) {
            _log.error(
                  "Failed to sign with local key: " +
                  e.getMessage(),
                  e);
         }
         return null;
      }
   }

   /**
    * Returns true only when the certificate registered for instanceId verifies sLen bytes of
    * signature from sOff over bLen bytes of buffer from bOff.
    */
   public boolean verifySignature(
         String instanceId,
         byte[] buffer,
         int bOff,
         int bLen,
         byte[] signature,
         int sOff,
         int sLen) {
      Certificate cert = getCertificateForInstance(instanceId);
      if (cert == null) {
         if (_log.isInfoEnabled()) {
            _log.info("Certificate not found for instanceId:" +
                  instanceId +
                  "\n rejecting request");
         }
         // An instance with no certificate is rejected, just like a bad signature.
         return false;
      }
      try {
         String sigAlgo = null;
         // The algorithm comes from the certificate's public key by the same RSA-or-DSA rule used
         // for signing.
         if (cert.getPublicKey().getAlgorithm().equals(ALGO_RSA)) {
            sigAlgo = ALGO_SIGNATURE_SHA1_WITH_RSA;
         } else {
            sigAlgo = ALGO_SIGNATURE_SHA1_WITH_DSA;
         }

         Signature sig = Signature.getInstance(sigAlgo);
         sig.initVerify(cert);
         sig.update(buffer, bOff, bLen);
         return sig.verify(signature, sOff, sLen);
      } catch (InvalidKeyException e) {
         if (_log.isErrorEnabled()) {
            _log.error(
                  "Verify signature: invalid certificate key: " +
                  e.getMessage());
         }
         return false;
      } catch (NoSuchAlgorithmException e) {
         if (_log.isErrorEnabled()) {
            _log.error(
                  "Verify signature: no such algorithm: " +
                  e.getMessage());
         }
         return false;
      } catch (SignatureException e) {
         if (_log.isErrorEnabled()) {
            _log.error(
                  "Verify signature failed: " +
                  e.getMessage());
         }
         return false;
      }
   }

   /**
    * Scans the service entries for the first one whose instanceUuid text equals instanceId and
    * parses its certificate element. It returns null if no entry matches, if the certificate is
    * missing or empty, or if the store, the query or parsing fails.
    */
   private Certificate getCertificateForInstance(String instanceId) {
      QueryResultIterator it = null;
      try {
         it = _store.query(
            _query,
            null,
            null,
            _sessionPool);

         while (it.hasNext()) {
            MinetraXQueryValueIf val = (MinetraXQueryValueIf) it.next();

            MinetraNodeIf service = val.asNode();
            MinetraElementIf instanceNode = service.getFirstChildElementByNameNS(
                  "instanceUuid",
                  "urn:vim25");
            // The first matching service decides the result; later services with the same uuid are
            // never looked at.
            if (instanceNode != null && instanceNode.getTextContent().equals(instanceId)) {
               MinetraElementIf certificateNode = service.getFirstChildElementByNameNS(
                     "certificate",
                     "urn:vim25");
               if (certificateNode == null) {
                  return null;
               }

               String certEncoded = certificateNode.getTextContent();
               if (certEncoded == null || certEncoded.isEmpty()) {
                  return null;
               }

               ByteArrayInputStream is = null;
               // The element text is passed to an X.509 CertificateFactory as UTF-8 bytes, so it
               // must be a textual form the factory accepts, such as PEM.
               try {
                  is = new ByteArrayInputStream(certEncoded.getBytes("UTF-8"));
               } catch (UnsupportedEncodingException e) {
                  //not going to happen with UTF-8
                  throw new IllegalStateException(e);
               }
               CertificateFactory cf = CertificateFactory.getInstance("X.509");
               Certificate cert = cf.generateCertificate(is);
               return cert;
            }
         }
         return null;
      } catch (StoreException e) {
         if (_log.isErrorEnabled()) {
            _log.error("Verify signature: error fetching matching cert: ", e);
         }
         return null;
      } catch (QueryException e) {
         if (_log.isErrorEnabled()) {
            _log.error("Verify signature: error fetching matching cert: ", e);
         }
         return null;
      } catch (CertificateException e) {
         if (_log.isErrorEnabled()) {
            _log.error("Verify signature: error fetching matching cert: ", e);
         }
         return null;
      } finally {
         // The iterator is closed on every path, including the returns from inside the loop.
         if (it != null) {
            it.close();
         }
      }
   }

   public byte[] getLocalThumbprintBytes() {
      // Converts the thumbprint loaded by init, which is already upper-cased; the parser accepts
      // hex digits in either case.
      return thumbprintToBytes(_sslThumbprint);
   }

   /**
    * Parses two-digit hex pairs separated by single colons, such as "AB:CD" to {0xAB, 0xCD}. Null,
    * an empty string, a wrong separator, a non-hex pair, a stray character or a trailing colon all
    * give an empty array.
    */
   public static byte[] thumbprintToBytes(String thumbprint) {
      if (thumbprint == null) {
         return new byte[0];
      }
      // n bytes written as pairs with colons take 3n-1 characters, so (length+1)/3 recovers n;
      // "AB:CD" has 5 characters, giving 6/3 = 2.
      byte[] result = new byte[(thumbprint.length() + 1) / 3];
      int index = 0;
      int resultIndex = 0;
      while (index <= thumbprint.length() - 2) {
         // The separator check is skipped for the last pair because its index is length-2, which
         // is not below length-3.
         if (index < thumbprint.length() - 3) {
            //every byte except the last must be followed by a ':'
            if (thumbprint.charAt(index + 2) != ':') {
               return new byte[0];
            }
         }
         String byteStr = thumbprint.substring(index, index + 2);
         try {
            result[resultIndex++] = (byte) Integer.parseInt(byteStr, 16);
            index += 3;
         } catch (NumberFormatException e) {
            return new byte[0];
         }
      }
      // After n full pairs index is 3n, which equals length+1; for "ABC" index ends at 3 instead
      // of 4, so the leftover "C" is rejected.
      if (index != thumbprint.length() + 1) {
         return new byte[0];
      }
      return result;
   }
}
