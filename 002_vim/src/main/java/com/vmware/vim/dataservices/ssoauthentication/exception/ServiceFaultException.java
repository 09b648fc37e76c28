/*
 * Checked exception for SSO service faults; AdminClientWrapperImpl also uses it to wrap
 * token-refresh failures and repeated authentication failures.
 */
package com.vmware.vim.dataservices.ssoauthentication.exception;

public class ServiceFaultException extends Exception {
      public ServiceFaultException(Throwable cause) {
         super(cause);
      }

      public ServiceFaultException(String message, Throwable cause) {
         super(message, cause);
      }

      public ServiceFaultException(String message) {
         super(message);
      }
   }
