// Stand-in for the management server's API binding, which no registry serves: the server's public
// content (its session manager and what it is).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ServiceInstanceContent {
   private ManagedObjectReference _sessionManager;
   private AboutInfo _about;

   public ManagedObjectReference getSessionManager() {
      return _sessionManager;
   }

   public void setSessionManager(ManagedObjectReference sessionManager) {
      _sessionManager = sessionManager;
   }

   public AboutInfo getAbout() {
      return _about;
   }

   public void setAbout(AboutInfo about) {
      _about = about;
   }
}
