// Stand-in for the Windows logon library (SSPI and account lookup), which no registry serves:
// a handle on a user's account, used for group membership checks.
package com.vmware.vim.jwinauth;

public interface UserContext {
   boolean isGroupMember(String groupName) throws WinException;

   void close();
}
