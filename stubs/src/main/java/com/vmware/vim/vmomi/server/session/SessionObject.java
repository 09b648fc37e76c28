// Stand-in for the SOAP framework's session object, which no registry serves: an object kept in a
// session; told when the session closes.
package com.vmware.vim.vmomi.server.session;

public interface SessionObject {
   void sessionClosed();
}
