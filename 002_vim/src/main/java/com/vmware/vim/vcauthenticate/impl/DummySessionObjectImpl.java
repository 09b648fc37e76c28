package com.vmware.vim.vcauthenticate.impl;

import com.vmware.vim.vmomi.server.session.SessionObject;

/**
 * Wraps any object as a session object; closing the session releases nothing, so the wrapped
 * object stays its owner's responsibility.
 */
public class DummySessionObjectImpl implements SessionObject {
   private Object _obj;

   public DummySessionObjectImpl(Object obj) {
      _obj = obj;
   }
   /**
    * Gets the internal object associated with this SessionObject wrapper.
    */
   public Object get() {
      return _obj;
   }

   /**
    * Indicates that the session to which this object belongs has been closed.
    * This callback is a last effort and a best practice pattern for resolving
    * resource leaks. Whenever possible, implementors of this interface should
    * release resources explicitly.
    */
   public void sessionClosed() {}
}
