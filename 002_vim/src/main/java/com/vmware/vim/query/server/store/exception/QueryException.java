package com.vmware.vim.query.server.store.exception;

/**
 * An XQuery could not be compiled or run.
 */
public class QueryException extends Exception {
   private static final long serialVersionUID = 1L;

   public QueryException(String message, Throwable cause) {
      super(message, cause);
   }
}
