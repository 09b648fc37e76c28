// Stand-in for the sign-in service's admin client library, which no registry serves: the
// service's configuration, of which only the trusted certificates are read.
package com.vmware.vim.sso.admin;

import com.vmware.vim.sso.admin.exception.ServiceException;

import java.security.cert.X509Certificate;
import java.util.Set;

public interface ServerConfigurator {
   Set<X509Certificate> getTrustedCertificates() throws ServiceException;
}
