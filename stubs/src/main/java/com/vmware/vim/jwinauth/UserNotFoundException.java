// Stand-in for the Windows logon library (SSPI and account lookup), which no registry serves:
// the account lookup found no such user.
package com.vmware.vim.jwinauth;

public class UserNotFoundException extends WinException {
   public UserNotFoundException(String message) {
      super(message);
   }
}
