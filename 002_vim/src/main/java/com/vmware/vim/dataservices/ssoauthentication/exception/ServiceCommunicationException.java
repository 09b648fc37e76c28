package com.vmware.vim.dataservices.ssoauthentication.exception;

/**
 * Wraps an unexpected failure while talking to SSO.
 */
public class ServiceCommunicationException extends Exception {
      private static final long serialVersionUID = 1L;

      public ServiceCommunicationException(Throwable cause) {
         super(cause);
      }
   }
