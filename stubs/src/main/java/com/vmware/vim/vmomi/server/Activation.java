// Stand-in for the SOAP framework's call activation, which no registry serves: one call the
// server is serving, with the caller's session.
package com.vmware.vim.vmomi.server;

import com.vmware.vim.vmomi.server.session.Session;

public interface Activation {
   Session getSession();
}
