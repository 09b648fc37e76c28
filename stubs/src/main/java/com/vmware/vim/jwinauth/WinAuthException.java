// Stand-in for the Windows logon library (SSPI and account lookup), which no registry serves:
// an SSPI call failed.
package com.vmware.vim.jwinauth;

public class WinAuthException extends Exception {
   public WinAuthException(String message) {
      super(message);
   }
}
