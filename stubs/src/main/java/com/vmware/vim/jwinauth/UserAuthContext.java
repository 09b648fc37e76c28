// Stand-in for the Windows logon library (SSPI and account lookup), which no registry serves:
// a handle on a Windows account, looked up by name. There are no Windows accounts on this
// platform, so the lookup finds no user.
package com.vmware.vim.jwinauth;

public class UserAuthContext implements UserContext {
   public UserAuthContext(String userName) throws UserNotFoundException, WinException {
      throw new UserNotFoundException("No Windows account on this platform: " + userName);
   }

   @Override
   public boolean isGroupMember(String groupName) throws WinException {
      return false;
   }

   @Override
   public void close() {
   }
}
