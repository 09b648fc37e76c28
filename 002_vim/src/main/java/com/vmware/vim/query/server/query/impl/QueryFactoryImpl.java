/*
 * Each query only holds its XQuery text, a timeout and a session. It starts with timeout 0, which
 * means no limit, and no session, so it runs unfiltered unless configured.
 */
package com.vmware.vim.query.server.query.impl;

import com.vmware.vim.query.server.query.Query;
import com.vmware.vim.query.server.query.QueryFactory;
import com.vmware.vim.vmomi.server.session.Session;

public class QueryFactoryImpl implements QueryFactory {

   @Override
   public Query createQuery(String xquery) {
      return new QueryImpl(xquery);
   }

   /**
    * There is no synchronization, so the timeout and session are set before the query is passed to
    * Service.runQuery.
    */
   private static final class QueryImpl implements Query {
      private final String _xquery;
      private long _timeout;
      private Session _session;

      QueryImpl(String xquery) {
         _xquery = xquery;
      }

      @Override
      public String getXQuery() {
         return _xquery;
      }

      @Override
      public void setTimeout(long seconds) {
         _timeout = seconds;
      }

      @Override
      public long getTimeout() {
         return _timeout;
      }

      @Override
      public void setSession(Session session) {
         _session = session;
      }

      @Override
      public Session getSession() {
         return _session;
      }
   }
}
