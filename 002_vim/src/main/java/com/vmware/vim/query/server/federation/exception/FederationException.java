package com.vmware.vim.query.server.federation.exception;

/**
 * The federation instance could not be started, stopped or asked for its peers.
 */
public class FederationException extends Exception {
   private static final long serialVersionUID = 1L;

   public FederationException(String message) {
      super(message);
   }
}
