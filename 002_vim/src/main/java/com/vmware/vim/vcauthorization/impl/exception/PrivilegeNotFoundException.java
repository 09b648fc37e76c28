package com.vmware.vim.vcauthorization.impl.exception;

/**
 * Represents a failure to find a privilege ID declaration.
 */
public class PrivilegeNotFoundException extends RuntimeException {
   private String _privId;

   /**
    * Constructor.
    */
   public PrivilegeNotFoundException(String privId) {
      super();
      _privId = privId;
   }

   /**
    * Retrieves the missing privilege ID.
    * @return the missing privilege ID
    */
   public String getPrivilegeId() {
      return _privId;
   }

   /**
    * @see java.lang.Throwable#getMessage()
    */
   @Override
   public String getMessage() {
      return "Privilege not found: " + _privId;
   }
}
