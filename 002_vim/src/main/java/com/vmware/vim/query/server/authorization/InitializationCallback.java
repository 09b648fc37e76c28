/*
 * Keeps a list of listeners and calls each of them, in list order, when initialized is called.
 */
package com.vmware.vim.query.server.authorization;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the listeners once the authorization data has been loaded.
 */
public class InitializationCallback {

   public interface InitializationListener {
      void authInitialized();
   }

   private List<InitializationListener> _listeners = new ArrayList<InitializationListener>();

   /**
    * Stores the given list itself, so later changes to it change who is notified.
    */
   public void setListeners(List<InitializationListener> listeners) {
      _listeners = listeners;
   }

   public void initialized() {
      for (InitializationListener listener : _listeners) {
         listener.authInitialized();
      }
   }
}
