// Stand-in for the SOAP framework's session sign-in data, which no registry serves: who a session
// belongs to; told when the session closes.
package com.vmware.vim.vmomi.server.session;

public interface SessionAuthData {
   String getUser();

   void sessionClosed();
}
