package com.vmware.vim.query.server.authorization.exception;

/**
 * An authorization decision could not be made.
 */
public class AuthorizationException extends Exception {
   private static final long serialVersionUID = 1L;

   public AuthorizationException(String message) {
      super(message);
   }

   public AuthorizationException(Throwable cause) {
      super(cause);
   }
}
