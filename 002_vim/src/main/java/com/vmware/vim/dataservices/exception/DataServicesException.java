package com.vmware.vim.dataservices.exception;

/**
 * Raised when the data service fails to start; the failure is kept as the cause.
 */
public class DataServicesException extends Exception {
   private static final long serialVersionUID = 1L;

   public DataServicesException(Throwable cause) {
      super(cause);
   }
}
