package com.vmware.vim.query.server.store.exception;

/**
 * No provider with the given product and uuid is registered in the store.
 */
public class ProviderNotFoundException extends Exception {
   private static final long serialVersionUID = 1L;

   public ProviderNotFoundException(String message) {
      super(message);
   }
}
