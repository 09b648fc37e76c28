// Stand-in for the SOAP framework's adapter server, which no registry serves: it is given the
// certificates of the sign-in service's token issuer, which sign the tokens it accepts.
package com.vmware.vim.vmomi.server;

import java.security.cert.X509Certificate;
import java.util.List;

public interface AdapterServer {
   void setSTSCertificates(List<X509Certificate> certs);
}
