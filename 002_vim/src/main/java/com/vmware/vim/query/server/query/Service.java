package com.vmware.vim.query.server.query;

import java.io.Writer;

/**
 * The query service: runs XQueries over the store.
 */
public interface Service {
   /**
    * Runs the query and writes its results to the writer. A failure, including a timeout, is
    * reported in the status and nothing is written.
    */
   ExecutionStatus runQuery(Query query, Writer out);

   void stop();
}
