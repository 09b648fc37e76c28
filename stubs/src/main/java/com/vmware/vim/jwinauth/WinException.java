// Stand-in for the Windows logon library (SSPI and account lookup), which no registry serves:
// a Windows account call failed.
package com.vmware.vim.jwinauth;

public class WinException extends Exception {
   public WinException(String message) {
      super(message);
   }
}
