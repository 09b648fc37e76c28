package com.vmware.vim.query.server.store.exception;

/**
 * The store, or the session pool asked for a session, has been closed.
 */
public class StoreClosedException extends StoreException {
   private static final long serialVersionUID = 1L;

   public StoreClosedException(String message) {
      super(message);
   }
}
