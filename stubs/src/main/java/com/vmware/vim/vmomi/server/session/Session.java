// Stand-in for the SOAP framework's server session, which no registry serves: one client's
// session, named by the session cookie, with its sign-in data and the objects kept for it.
package com.vmware.vim.vmomi.server.session;

public interface Session {
   /**
    * Hands back a session that createSession or getSession gave out.
    */
   void returnSession();

   /**
    * Ends the session: the manager forgets it, and its auth data and objects are told.
    */
   void closeSession();

   String getId();

   SessionAuthData getAuthData();

   void setAuthData(SessionAuthData authData);

   boolean isClosed();

   void putSessionObject(String key, SessionObject obj);

   SessionObject getSessionObject(String key);
}
