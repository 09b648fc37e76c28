/*
 * Runs one step of a server-side SSPI handshake on a caller-held context and creates a session
 * once the client is authenticated. The caller sends each client token here; while negotiation
 * continues, SSPIChallengeException carries the next challenge token back to send to the client.
 * The context state drives repeated calls: ERROR causes a restart, SUCCESS is refused, and any
 * failure marks the context ERROR so the next attempt starts over.
 */
package com.vmware.vim.vcauthenticate.impl;

import com.vmware.vim.jwinauth.SSPIContext;
import com.vmware.vim.jwinauth.SSPIServerContext;
import com.vmware.vim.jwinauth.WinAuthException;
import com.vmware.vim.query.server.query.exception.SessionCreationException;
import com.vmware.vim.vcauthenticate.exception.AlreadyAuthenticatedException;
import com.vmware.vim.vcauthenticate.exception.InvalidLoginException;
import com.vmware.vim.vcauthenticate.exception.SSPIChallengeException;
import com.vmware.vim.vmomi.server.session.Session;
import com.vmware.vim.vmomi.server.session.SessionManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class that maps WinAuth lib functions/APIs to session creation
 */
class SSPIManager {

   private static final Log _log = LogFactory.getLog(SSPIManager.class);
   private SessionManager _sessionManager;

   /**
    * Sets the session manager used to create sessions
    */
   public void setSessionManager(
            SessionManager sessionManagerEx) {
      _sessionManager = sessionManagerEx;
   }

   /*
    * This method completes the handshake between client and server. Refer to SSPIContext class
    * for more info on the exceptions thrown
    */
   public Session getSession(SSPIServerContext sspiContext, String base64Token)
            throws SSPIChallengeException, InvalidLoginException,
            AlreadyAuthenticatedException {
      // A missing context is logged and returns null rather than throwing.
      if (sspiContext == null) {
         if (_log.isErrorEnabled()) {
            _log.error("SSPIInfo instance should not be null!");
         }
         return null;
      }
      try {
         // A context that failed before is reinitialized so the client can restart the handshake,
         // and one that already succeeded cannot be reused.
         if (sspiContext.getState() == SSPIContext.State.ERROR) {
            sspiContext.reinitialize();
         } else if (sspiContext.getState() == SSPIContext.State.SUCCESS) {
            throw new AlreadyAuthenticatedException();
         }

         // complete the sspi client-server handshake and get a userToken
         boolean isNegotiated = sspiContext.accept(base64Token);

         // Marking the context NEGOTIATING keeps the next call from taking the reinitialize or
         // already-authenticated branches.
         if (isNegotiated == false) {
            sspiContext.setState(SSPIContext.State.NEGOTIATING);
            // Server continues to negotiate and challenge the client
            String challengeToken = sspiContext.getChallengeToken();
            throw new SSPIChallengeException(challengeToken);
         }

         sspiContext.setState(SSPIContext.State.SUCCESS);

         // retrieve username from userToken.
         String userName = sspiContext.getClientUserName();

         // Without a client user name the login fails, and the context is set to ERROR so a retry
         // begins a fresh handshake.
         if (userName == null || userName.length() == 0) {
             if (_log.isDebugEnabled()) {
                 _log.debug("Got empty token");
             }
             sspiContext.setState(SSPIContext.State.ERROR);
             throw new InvalidLoginException("got empty token");
         }

         Session session = _sessionManager.createSession();
         if (session == null) {
            // The method does not declare this exception, so it reaches the caller unchecked.
            throw new SessionCreationException();
         }

         if (_log.isDebugEnabled()) {
            _log.debug("Server context completed: " + sspiContext.toString());
         }

         session.returnSession();
         return session;

      } catch (WinAuthException e) {
         if (_log.isDebugEnabled()) {
            _log.debug("Bad login attempt with token", e);
         }
         // Any WinAuth failure marks the context ERROR, so the next call reinitializes it, and the
         // failure is reported as InvalidLoginException.
         sspiContext.setState(SSPIContext.State.ERROR);
         throw new InvalidLoginException(e);
      }
   }
}
