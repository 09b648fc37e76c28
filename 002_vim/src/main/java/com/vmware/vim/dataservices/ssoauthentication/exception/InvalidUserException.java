package com.vmware.vim.dataservices.ssoauthentication.exception;

/**
 * Raised when a user, group or domain is unknown to SSO or cannot be parsed.
 */
public class InvalidUserException extends Exception {
      private static final long serialVersionUID = 1L;

      public InvalidUserException(Throwable cause) {
         super(cause);
      }

      public InvalidUserException(String message) {
         super(message);
      }
   }
