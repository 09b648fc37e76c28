// Stand-in for the lookup service's API binding, which no registry serves: where a service answers, and
// the certificate (base64 DER) to trust it by.
package com.vmware.vim.binding.lookup;

import java.net.URI;

public class ServiceEndpoint {
   private URI _url;
   private String _sslTrustAnchor;

   public URI getUrl() {
      return _url;
   }

   public void setUrl(URI url) {
      _url = url;
   }

   public String getSslTrustAnchor() {
      return _sslTrustAnchor;
   }

   public void setSslTrustAnchor(String sslTrustAnchor) {
      _sslTrustAnchor = sslTrustAnchor;
   }
}
