package com.vmware.vim.query.server.store.exception;

/**
 * A failure of the store or of the XML database under it.
 */
public class StoreException extends Exception {
   private static final long serialVersionUID = 1L;

   public StoreException(String message) {
      super(message);
   }

   public StoreException(String message, Throwable cause) {
      super(message, cause);
   }
}
