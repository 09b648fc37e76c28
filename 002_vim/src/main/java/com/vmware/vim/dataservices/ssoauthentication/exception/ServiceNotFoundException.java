package com.vmware.vim.dataservices.ssoauthentication.exception;

/**
 * Raised when an SSO service cannot be located or its endpoint cannot be used.
 */
public class ServiceNotFoundException extends Exception {
      private static final long serialVersionUID = 1L;

      public ServiceNotFoundException(Throwable cause) {
         super(cause);
      }

      public ServiceNotFoundException(String message, Throwable cause) {
         super(message, cause);
      }

      public ServiceNotFoundException(String message) {
         super(message);
      }
   }
