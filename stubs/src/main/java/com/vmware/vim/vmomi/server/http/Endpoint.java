// Stand-in for the SOAP framework's HTTP endpoint, which no registry serves: an address the Server
// listens on, over TLS when a key store is given. Both endpoint types are served by Jetty's one
// (selector-based) connector; the type is kept and logged.
package com.vmware.vim.vmomi.server.http;

import java.net.URL;

public class Endpoint {
   public enum EndpointType { BLOCKING, NON_BLOCKING_NIO }

   private EndpointType _type = EndpointType.NON_BLOCKING_NIO;
   private String _host;
   private int _port;
   private URL _keyStorePath;
   private String _keyStoreType = "PKCS12";
   private String _keyStorePassword;
   private String _keyPassword;

   public EndpointType getType() {
      return _type;
   }

   public void setType(EndpointType type) {
      _type = type;
   }

   /**
    * The address to bind; null binds every address.
    */
   public String getHost() {
      return _host;
   }

   public void setHost(String host) {
      _host = host;
   }

   public int getPort() {
      return _port;
   }

   public void setPort(int port) {
      _port = port;
   }

   /**
    * The key store with the server's key and certificate; null serves plain HTTP.
    */
   public URL getKeyStorePath() {
      return _keyStorePath;
   }

   public void setKeyStorePath(URL keyStorePath) {
      _keyStorePath = keyStorePath;
   }

   public String getKeyStoreType() {
      return _keyStoreType;
   }

   public void setKeyStoreType(String keyStoreType) {
      _keyStoreType = keyStoreType;
   }

   public String getKeyStorePassword() {
      return _keyStorePassword;
   }

   public void setKeyStorePassword(String keyStorePassword) {
      _keyStorePassword = keyStorePassword;
   }

   /**
    * The password of the key; null means the key store's password.
    */
   public String getKeyPassword() {
      return _keyPassword;
   }

   public void setKeyPassword(String keyPassword) {
      _keyPassword = keyPassword;
   }
}
