/*
 * Locates the STS, SSO admin and group-check endpoints, each paired with an X509 certificate kept
 * as its SSL trust anchor. Throws ServiceNotFoundException when an endpoint cannot be found.
 */
package com.vmware.vim.dataservices.ssoauthentication;

import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceNotFoundException;

import java.net.URI;
import java.net.URL;
import java.security.cert.X509Certificate;

public interface ServiceLocator {
   class StsEndpoint {
      public URL url;
      public X509Certificate sslTrustAnchor;
   }
   class SsoEndpoint {
      public URI uri;
      public X509Certificate sslTrustAnchor;
   }

   StsEndpoint getStsEndpoint()
         throws ServiceNotFoundException;

   SsoEndpoint getSsoAdminEndpoint()
         throws ServiceNotFoundException;

   SsoEndpoint getGroupCheckEndpoint()
         throws ServiceNotFoundException;
}
