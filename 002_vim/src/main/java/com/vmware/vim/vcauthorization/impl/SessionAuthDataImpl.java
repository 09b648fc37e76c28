/*
 * Ties the principal of one session to the session manager that created this object, so that
 * closing the session can hand the principal back to be removed.
 */
package com.vmware.vim.vcauthorization.impl;

import com.vmware.vim.vcauthorization.Principal;
import com.vmware.vim.vcauthorization.UserSessionManager;
import com.vmware.vim.vmomi.server.session.SessionAuthData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Container for session authorization data
 */
public class SessionAuthDataImpl implements SessionAuthData {

   private UserSessionManager _userSessionManager;
   private Principal _principal;

   private static final Log _log = LogFactory.getLog(SessionAuthDataImpl.class);

   public SessionAuthDataImpl(Principal p, UserSessionManager userSessionManager){
      _principal = p;
      _userSessionManager = userSessionManager;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getUser() { return _principal.getName(); }

   public Principal getPrincipal() { return _principal; }

   /**
    * Removes the principal's connection from the session manager.
    */
   public void sessionClosed() {
      if (_log.isInfoEnabled()) {
         _log.info("Session closed for principal: " + getUser());
      }
      // The session manager passes a non-null principal on to the lifecycle manager's
      // notifyRemove, which balances the notifyAdd made when the connection was added.
      _userSessionManager.removeConnection(_principal);
   }
}
