/*
 * Exposes a solution's name together with an X509 certificate and a private key.
 */
package com.vmware.vim.dataservices.ssoauthentication;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public interface SolutionInfo {
      String getName();

      X509Certificate getCertificate();

      PrivateKey getPrivateKey();
}
