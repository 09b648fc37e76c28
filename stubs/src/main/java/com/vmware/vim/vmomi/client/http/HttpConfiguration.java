// Stand-in for the SOAP framework's HTTP client settings, which no registry serves.
package com.vmware.vim.vmomi.client.http;

import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;

public interface HttpConfiguration {
   /**
    * Which server certificates the client trusts; without one, the JVM's trust store decides.
    */
   void setThumbprintVerifier(ThumbprintVerifier verifier);

   class Factory {
      public static HttpConfiguration newInstance() {
         return new HttpConfigurationImpl();
      }
   }
}
