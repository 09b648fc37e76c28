package com.vmware.vim.query.server.authentication;

/**
 * Hands the currently trusted certificates to whatever checks them.
 */
public interface CertificateInjector {
   void updateTrustedCertificates();
}
