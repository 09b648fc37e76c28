package com.vmware.vim.query.server.federation.auth;

/**
 * A peer certificate could not be handled.
 */
public class AuthException extends Exception {
   private static final long serialVersionUID = 1L;

   public AuthException(Throwable cause) {
      super(cause);
   }
}
