// Stand-in for the SOAP framework's session manager, which no registry serves: creates sessions
// and finds them again by id (the value of the session cookie).
package com.vmware.vim.vmomi.server.session;

public interface SessionManager {
   Session createSession();

   /**
    * @return the open session with this id, or null
    */
   Session getSession(String id);
}
