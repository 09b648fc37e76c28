// Stand-in for the management server's API binding, which no registry serves: signing in to the server.
// Its stand-in is com.vmware.vim.binding.impl.vim.SessionManager_Impl.
package com.vmware.vim.binding.vim;

public interface SessionManager {
   void login(String userName, String password, String locale);

   void loginExtensionByCertificate(String extensionKey, String locale);

   void logout();
}
