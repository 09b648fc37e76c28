package com.vmware.vim.query.server.store.exception;

/**
 * A provider could not log in to the service whose feed it pulls.
 */
public class UnauthorizedException extends Exception {
   private static final long serialVersionUID = 1L;

   public UnauthorizedException(Throwable cause) {
      super(cause);
   }
}
