package com.vmware.vim.query.server.query;

import com.vmware.vim.vmomi.server.session.Session;

/**
 * An XQuery for the query service to run.
 */
public interface Query {
   String getXQuery();

   /**
    * The time the query may run, in seconds; 0 for no limit.
    */
   void setTimeout(long seconds);

   long getTimeout();

   /**
    * The session of the user the query runs for: its results are filtered by what that user may
    * see. Without a session (an internal query) they are not.
    */
   void setSession(Session session);

   Session getSession();
}
