/*
 * Checked exception signalling a failed authentication with an SSO service.
 * AdminClientFactoryWrapperImpl raises it for invalid credentials, and AdminClientWrapperImpl
 * retries once after refreshing the token.
 */
package com.vmware.vim.dataservices.ssoauthentication.exception;

public class ServiceAuthenticationException extends Exception {
      private static final long serialVersionUID = 1L;

      public ServiceAuthenticationException(Throwable cause) {
         super(cause);
      }

      public ServiceAuthenticationException(String message, Throwable cause) {
         super(message, cause);
      }

      public ServiceAuthenticationException(String message) {
         super(message);
      }
   }
