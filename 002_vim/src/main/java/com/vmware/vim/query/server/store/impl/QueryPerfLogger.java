package com.vmware.vim.query.server.store.impl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The log category of query and cache load times.
 */
public final class QueryPerfLogger {
   private static final Log _log = LogFactory.getLog("com.vmware.vim.query.server.perf");

   private QueryPerfLogger() {
   }

   public static Log getLog() {
      return _log;
   }
}
