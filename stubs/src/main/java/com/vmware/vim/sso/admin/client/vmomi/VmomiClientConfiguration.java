// Stand-in for the sign-in service's admin client library, which no registry serves: where the
// admin and group check clients connect. The stand-in answers in this process from its settings
// (see com.vmware.vim.sso.SsoDirectory), so the endpoint and its TLS settings are taken and not used.
package com.vmware.vim.sso.admin.client.vmomi;

import java.net.URI;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;

public class VmomiClientConfiguration {
   public enum Version {
      Version1_5
   }

   public static class SslConfiguration {
      public SslConfiguration(KeyStore keyStore, KeyStore trustStore, HostnameVerifier verifier) {
      }
   }

   public static class Builder {
      public Builder(URI uri) {
      }

      public Builder(URI uri, Version version) {
      }

      public Builder setSslConfiguration(SslConfiguration config) {
         return this;
      }

      public VmomiClientConfiguration createConfig() {
         return new VmomiClientConfiguration();
      }
   }
}
