// Stand-in for the sign-in service's token client library, which no registry serves: the token
// service refused a request.
package com.vmware.vim.sso.client.exception;

public class SsoException extends Exception {
   public SsoException(String message) {
      super(message);
   }
}
