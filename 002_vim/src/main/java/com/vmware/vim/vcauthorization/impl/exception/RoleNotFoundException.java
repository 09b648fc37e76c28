package com.vmware.vim.vcauthorization.impl.exception;

/**
 * Represents a failure to find a role that must exist.
 */
public class RoleNotFoundException extends RuntimeException {
   public RoleNotFoundException(String message) {
      super(message);
   }
}
