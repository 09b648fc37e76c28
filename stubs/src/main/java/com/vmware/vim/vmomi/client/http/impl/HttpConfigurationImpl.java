// Stand-in for the SOAP framework's HTTP client settings, which no registry serves: connection
// limits, timeout, client key, proxy and server-certificate check of the HttpClient a Client uses.
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;

public class HttpConfigurationImpl implements HttpConfiguration {
   /**
    * Which key of the key store the client presents, and its password.
    */
   public static class KeyStoreConfig {
      private String _keyAlias;
      private String _keyPassword;

      public String getKeyAlias() {
         return _keyAlias;
      }

      public void setKeyAlias(String keyAlias) {
         _keyAlias = keyAlias;
      }

      public String getKeyPassword() {
         return _keyPassword;
      }

      public void setKeyPassword(String keyPassword) {
         _keyPassword = keyPassword;
      }
   }

   /**
    * A connection limit for one host and port.
    */
   public static class RouteLimit {
      public final String host;
      public final int port;
      public final int max;

      RouteLimit(String host, int port, int max) {
         this.host = host;
         this.port = port;
         this.max = max;
      }
   }

   private ThumbprintVerifier _thumbprintVerifier;
   private int _maxConnections;
   private final List<RouteLimit> _routeLimits = new ArrayList<RouteLimit>();
   private int _timeoutMs;
   private KeyStore _keyStore;
   private final KeyStoreConfig _keyStoreConfig = new KeyStoreConfig();
   private HttpHost _defaultProxy;

   @Override
   public void setThumbprintVerifier(ThumbprintVerifier verifier) {
      _thumbprintVerifier = verifier;
   }

   public ThumbprintVerifier getThumbprintVerifier() {
      return _thumbprintVerifier;
   }

   /**
    * 0 or less keeps the HttpClient's default.
    */
   public void setMaxConnections(int maxConnections) {
      _maxConnections = maxConnections;
   }

   public int getMaxConnections() {
      return _maxConnections;
   }

   /**
    * 0 or less keeps the HttpClient's default.
    */
   public void setMaxConnectionsPerRoute(String host, int port, int max) {
      _routeLimits.add(new RouteLimit(host, port, max));
   }

   public List<RouteLimit> getRouteLimits() {
      return _routeLimits;
   }

   /**
    * Connect and read timeout; 0 or less waits without limit.
    */
   public void setTimeoutMs(int timeoutMs) {
      _timeoutMs = timeoutMs;
   }

   public int getTimeoutMs() {
      return _timeoutMs;
   }

   /**
    * The key store whose key the client presents to servers that ask for one.
    */
   public void setKeyStore(KeyStore keyStore) {
      _keyStore = keyStore;
   }

   public KeyStore getKeyStore() {
      return _keyStore;
   }

   public KeyStoreConfig getKeyStoreConfig() {
      return _keyStoreConfig;
   }

   public void setDefaultProxy(String host, int port, String scheme) {
      _defaultProxy = new HttpHost(host, port, scheme);
   }

   public HttpHost getDefaultProxy() {
      return _defaultProxy;
   }
}
