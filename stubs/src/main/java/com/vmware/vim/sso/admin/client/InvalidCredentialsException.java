// Stand-in for the sign-in service's admin client library, which no registry serves: the service
// refused the credentials a client was created with.
package com.vmware.vim.sso.admin.client;

public class InvalidCredentialsException extends Exception {
   public InvalidCredentialsException(String message) {
      super(message);
   }
}
