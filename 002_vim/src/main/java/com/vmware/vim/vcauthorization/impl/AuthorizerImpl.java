/*
 * Checks each managed-object/privilege pair of a request and reports the outcome through the given
 * future, either authorized or a SecurityError. When the authentication checker is disabled, every
 * request is authorized outright. Otherwise pairs are checked in order, and the first denial or
 * AuthorizationException stops the loop. Both setters must be called before authorize, which uses
 * the session manager and checker without null checks.
 */
package com.vmware.vim.vcauthorization.impl;

import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.query.server.authentication.AuthenticationChecker;
import com.vmware.vim.query.server.authorization.exception.AuthorizationException;
import com.vmware.vim.vcauthorization.UserSessionManager;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.Authorizer;
import com.vmware.vim.vmomi.server.session.Session;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Authorizes property collector API requests (calls/ops and property parameters/data) to access
 * VC data.
 *
 */
public class AuthorizerImpl implements Authorizer
{
   private UserSessionManager _userSessionManager;

   private AuthenticationChecker _authenticationChecker;

   private static final Log _log = LogFactory.getLog(AuthorizerImpl.class);

   /**
    * Sets the user session manager which provides the authZ info it represents.
    *
    * @param userSessionManager the user session manager
    */
   public void setUserSessionManager(UserSessionManager userSessionManager)
   {
      _userSessionManager = userSessionManager;
   }

   public void setAuthenticationChecker(AuthenticationChecker authenticationChecker)
   {
      _authenticationChecker = authenticationChecker;
   }

   @Override
   public void authorize(
      Activation activation,
      List<MoRefPrivilege> moRefPrivileges,
      Future future)
   {
      // With authentication disabled, no privilege is looked at, so even an empty or unknown
      // privilege passes.
      if (!_authenticationChecker.isEnabled()) {
         future.setAuthorized();
         return;
      }
      Session session = activation.getSession();
      for (MoRefPrivilege moRefPriv : moRefPrivileges) {
         String objectId = moRefPriv.getManagedObjectReference().getValue();
         String privId = moRefPriv.getPrivilege();
         if (_log.isDebugEnabled()) {
            _log.debug(String.format("Checking privilege.  Object: %s, Privilege: %s", objectId, privId));
         }
         // Skip checking anonymous class priv
         if (privId.equals(AuthorizationManagerImpl.PRIV_SYSTEM_ANONYMOUS)) {
            continue;
         }
         try {
            // A superuser session passes every privilege. Otherwise the privilege must hold on the
            // VC root, so objectId is used only in log messages.
            if (_authenticationChecker.isSuperuser(session) || _userSessionManager.isAllowedOnVcRoot(session, privId)) {
               continue;
            }
            if (_log.isInfoEnabled()) {
               _log.info(String.format("Not allowed.  Object: %s, Privilege: %s", objectId, privId));
            }
         } catch (AuthorizationException e) {
            if (_log.isWarnEnabled()) {
               _log.warn("Unauthorized", e);
            }
            // An exception is treated like a denial: the future gets a SecurityError and the
            // remaining pairs are not checked.
            future.setSecurityError(new SecurityError());
            return;
         }
         future.setSecurityError(new SecurityError());
         return;
      }
      // Reached only when every pair passed or was skipped as System.Anonymous; an empty list also
      // ends here.
      future.setAuthorized();
   }
}
