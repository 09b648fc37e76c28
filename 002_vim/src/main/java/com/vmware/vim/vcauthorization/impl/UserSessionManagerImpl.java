/*
 * Routes per-session requests to a VcAuthorizationManager and a PrincipalLifecycleManager, both
 * supplied through setters that must be called before any other method. Adding a connection stores
 * a SessionAuthDataImpl holding the principal in the session, and each session-based check reads
 * the principal back from there. Those checks return false with an info log when the session has
 * no auth data, and otherwise pass the principal on to the authorization manager. The descendant
 * and filter-info lookups delegate without a session.
 */
package com.vmware.vim.vcauthorization.impl;

import com.vmware.vim.query.server.authorization.exception.AuthorizationException;
import com.vmware.vim.vcauthorization.Principal;
import com.vmware.vim.vcauthorization.PrincipalLifecycleManager;
import com.vmware.vim.vcauthorization.UserSessionManager;
import com.vmware.vim.vcauthorization.VcAuthorizationManager;
import com.vmware.vim.vcauthorization.impl.filter.AuthFilterFunction;
import com.vmware.vim.vmomi.server.session.Session;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserSessionManagerImpl implements UserSessionManager {

   private static final Log _log = LogFactory.getLog(UserSessionManagerImpl.class);
   private VcAuthorizationManager _authMgr;
   private PrincipalLifecycleManager _plMgr;

   public void setAuthorizationManager(VcAuthorizationManager authMgr){
      _authMgr = authMgr;
   }

   public void setPrincipalLifecycleManager(PrincipalLifecycleManager plMgr) {
      _plMgr = plMgr;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean addConnection(Session session, Principal principal, boolean isSuperuser) throws AuthorizationException {
      // A null session is allowed: no auth data is stored, but the principal is still registered
      // and the login result is still computed.
      if (session != null) {
         // If we have a session object then set the auth data in there.
         SessionAuthDataImpl authData = new SessionAuthDataImpl(principal, this);
         session.setAuthData(authData);
      }

      if (principal != null) {
         // Tell the principal lifecycle manager about the new connection, for
         // superusers and normal users alike.
         _plMgr.notifyAdd(principal, isSuperuser);
      }

      // The lifecycle manager has already been notified by this point, so a refused login does not
      // undo that registration. For a superuser the OR short-circuits and isLoginAllowed is never
      // called.
      return isSuperuser || _authMgr.isLoginAllowed(principal);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void removeConnection(Principal principal) {
      // Skips a null principal, matching addConnection, which notifies the lifecycle manager only
      // for a non-null principal.
      if (principal != null) {
         _plMgr.notifyRemove(principal);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isSuperuser(Session userSession) throws AuthorizationException {
      // The cast expects the auth data to have been set by addConnection; auth data of any other
      // SessionAuthData type fails with ClassCastException.
      SessionAuthDataImpl authData = (SessionAuthDataImpl) userSession.getAuthData();
      if (authData == null) {
         if (_log.isInfoEnabled()) {
            _log.info("Auth data null in session. Returning false");
         }
         return false;
      }
      return _authMgr.isSuperuser(authData.getPrincipal());
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isAllowed(Session session, String objectId, String privilegeId) throws AuthorizationException {
      SessionAuthDataImpl authData = (SessionAuthDataImpl) session.getAuthData();
      if (authData == null) {
         if (_log.isInfoEnabled()) {
            _log.info("Auth data null in session. Returning false");
         }
         return false;
      }
      return _authMgr.isAllowed(authData.getPrincipal(), objectId, privilegeId);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isAllowed(Session session, String objectId, Collection<String> privileges) throws AuthorizationException {
      SessionAuthDataImpl authData = (SessionAuthDataImpl) session.getAuthData();
      if (authData == null) {
         if (_log.isInfoEnabled()) {
            _log.info("Auth data null in session. Returning false");
         }
         return false;
      }
      // The collection form hands all the privilege ids to the authorization manager in one call,
      // and how they combine is decided there.
      return _authMgr.isAllowed(authData.getPrincipal(), objectId, privileges);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isAllowedOnVcRoot(Session session, String privilegeId) throws AuthorizationException {
      SessionAuthDataImpl authData = (SessionAuthDataImpl) session.getAuthData();
      if (authData == null) {
         if (_log.isInfoEnabled()) {
            _log.info("Auth data null in session. Returning false");
         }
         return false;
      }
      // Same auth-data guard as isAllowed, but the check runs against the root object instead of a
      // given object id.
      return _authMgr.isAllowedOnVcRoot(authData.getPrincipal(), privilegeId);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isAllowedOnVcRoot(Session session, Collection<String> privileges) throws AuthorizationException {
      SessionAuthDataImpl authData = (SessionAuthDataImpl) session.getAuthData();
      if (authData == null) {
         if (_log.isInfoEnabled()) {
            _log.info("Auth data null in session. Returning false");
         }
         return false;
      }
      return _authMgr.isAllowedOnVcRoot(authData.getPrincipal(), privileges);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isDescendantOf(String objectId, Set<String> parentIds) {
      // Needs no session: the question is about where objects sit in the hierarchy, not about a
      // user, so it goes straight to the authorization manager.
      return _authMgr.isDescendantOf(objectId, parentIds);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public AuthFilterFunction.AuthFilterInfo getAuthInfo(String objectId) {
      return _authMgr.getAuthInfo(objectId);
   }
}
