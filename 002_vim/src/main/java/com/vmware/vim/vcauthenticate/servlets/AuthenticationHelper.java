/*
 * Handles the HTTP login and logout flows: SAML token, multi-round SSPI and certificate
 * handshakes, ticket login, and ticket creation by a superuser on behalf of a named user. The
 * managers and the principal factory are injected through setters, and the volatile initialization
 * flag is shared by all requests. Until that flag is set, only superuser or solution logins get
 * through. The SSPI and certificate handshakes keep their negotiation context in the HTTP session
 * between rounds and move it into the server session once login succeeds. Every successful path
 * ends in addConnection, which registers the principal and rejects users without privileges.
 * Server sessions borrowed from the request must be handed back with returnSession.
 */
package com.vmware.vim.vcauthenticate.servlets;

import com.vmware.vim.dataservices.ssoauthentication.SsoPrincipalFactory;
import com.vmware.vim.dataservices.ssoauthentication.exception.InvalidUserException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceCommunicationException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceFaultException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceNotFoundException;
import com.vmware.vim.jwinauth.Base64;
import com.vmware.vim.jwinauth.SSPIServerContext;
import com.vmware.vim.jwinauth.WinAuthException;
import com.vmware.vim.query.server.authorization.InitializationCallback;
import com.vmware.vim.query.server.authorization.exception.AuthorizationException;
import com.vmware.vim.query.server.query.exception.SessionCreationException;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vcauthenticate.AuthenticationManager;
import com.vmware.vim.vcauthenticate.CertificateNegotiation;
import com.vmware.vim.vcauthenticate.SuperUserContext;
import com.vmware.vim.vcauthenticate.exception.BadRequestException;
import com.vmware.vim.vcauthenticate.exception.CertificateChallengeException;
import com.vmware.vim.vcauthenticate.exception.InvalidTicketException;
import com.vmware.vim.vcauthenticate.exception.NoPrivilegesException;
import com.vmware.vim.vcauthenticate.exception.NotAuthenticatedException;
import com.vmware.vim.vcauthenticate.exception.SSPIChallengeException;
import com.vmware.vim.vcauthenticate.exception.ServiceUninitializedException;
import com.vmware.vim.vcauthenticate.exception.SsoUnreachableException;
import com.vmware.vim.vcauthenticate.exception.VimAuthenticateException;
import com.vmware.vim.vcauthenticate.impl.DummySessionObjectImpl;
import com.vmware.vim.vcauthenticate.impl.UserSessionUtil;
import com.vmware.vim.vcauthorization.Principal;
import com.vmware.vim.vcauthorization.UserSessionManager;
import com.vmware.vim.vcauthorization.VcAuthorizationManager;
import com.vmware.vim.vcauthorization.impl.PrincipalContextImpl;
import com.vmware.vim.vcauthorization.impl.SessionAuthDataImpl;
import com.vmware.vim.vmomi.core.util.SHA1HashGenerator;
import com.vmware.vim.vmomi.server.session.Session;
import com.vmware.vim.vmomi.server.session.SessionManager;
import com.vmware.vim.vmomi.server.session.SessionObject;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The <CODE>AuthenticationHelper</CODE> class implements session login/logout
 * functionality for the VMOMI HTTP service.
 *
 * To use this class an instance of
 * com.vmware.vim.vmomi.server.session.SessionManager must be available.
 */
public class AuthenticationHelper
    implements com.vmware.vim.query.server.authentication.AuthenticationHelper,
               InitializationCallback.InitializationListener
{

   public static final String LOGIN_BY_SSPI = "loginBySSPI";
   public static final String LOGIN_BY_TICKET = "loginByTicket";
   public static final String ACQUIRE_TICKET = "acquireTicket";
   public static final String CREATE_SESSION_BY_USER_NAME = "createSessionByUserName";
   public static final String LOGIN_BY_CERTIFICATE = "loginByCertificate";
   public static final String LOGOUT = "logout";
   public static final String GET_FED_LOGIN_PORT = "getFederationLoginPort";

   /**
    * Response header that carries the server's base64 challenge token on a 401 reply during an
    * SSPI or certificate handshake.
    */
   public static final String CHALLENGE_HEADER = "Authenticate-ChallengeToken";

   /**
    * Each key is used in two places: as an HTTP-session attribute name while a handshake is in
    * progress, and as a server-session object key once login has succeeded.
    */
   public static final String SSPICONTEXT_KEY = "SSPICONTEXT_KEY";
   public static final String SSO_SSPICONTEXT_KEY = "SSO_SSPICONTEXT_KEY";
   /**
    * Server-session key under which the HTTP session that performed the login is recorded, so that
    * a later ticket login can find and invalidate it.
    */
   public static final String HTTPSESSION_KEY = "HTTPSESSION_KEY";
   /**
    * Prefixes expected at the start of the Authorization header. The whole prefix, trailing space
    * included, is cut off before the rest is used as the token; for example "SSPI abc=" yields
    * "abc=".
    */
   public static final String SSPI_PREFIX = "SSPI ";

   /**
    * The rest of the header after this prefix is the base64 form of a UTF-8 user name.
    */
   public static final String USERNAME_PREFIX = "USERNAME ";

   private static final int TOKEN_LIFETIME = 120;

   public static final String CERTCONTEXT_KEY = "CERTCONTEXT_KEY";
   public static final String CERT_PREFIX = "CERT ";

   // User name for sessions logged in with cert auth. Those need to be super user
   // sessions
   private static final String VC_CERT_USER = "vCenter Certificate Session";

   /**
    * Most log calls are guarded by a level check, so message strings are only built when that
    * level is on.
    */
   private static final Log _log =
      LogFactory.getLog(AuthenticationHelper.class);

   /**
    * These collaborators are injected by the setters below and must be set before any login method
    * runs. Only _userSessionManager is null-checked, and only in createTicketForSessionByUserName
    * and addConnectionForSSPISession.
    */
   private UserSessionManager _userSessionManager;
   private VcAuthorizationManager _vcAuthorizationManager;
   private SessionManager _sessionManager;
   private SsoPrincipalFactory _ssoPrincipalFactory;

   /**
    * Starts false. It is volatile so that a value set by the initialization callback on one thread
    * is seen by request threads without locking.
    */
   private volatile boolean _isAuthInitialized = false;

   public void setSessionManager(SessionManager sessionMgr)
   {
      _sessionManager = sessionMgr;
   }

   public void setUserSessionManager(UserSessionManager userSessionManager)
   {
      _userSessionManager = userSessionManager;
   }

   public void setVcAuthorizationManager(VcAuthorizationManager vcAuthorizationManager)
   {
      _vcAuthorizationManager = vcAuthorizationManager;
   }

   public void setSsoPrincipalFactory(
      SsoPrincipalFactory ssoPrincipalFactory)
   {
      _ssoPrincipalFactory = ssoPrincipalFactory;
   }

   /**
    * Unlike authInitialized, this setter can also put the flag back to false, which again blocks
    * non-superuser logins.
    */
   public void setAuthInitialized(boolean authInitialized)
   {
       _isAuthInitialized = authInitialized;
   }

   // Verify that there is a valid session for this request
   boolean isLoggedIn(final HttpServletRequest request)
   {
      return UserSessionUtil.isLoggedIn(_sessionManager, request);
   }

   /**
    * Listener callback: once it has run, isAuthInitialized(false) returns true and ordinary user
    * logins are accepted.
    */
   public void authInitialized()
   {
      _isAuthInitialized = true;
   }

   /**
    * For example, with the flag still false, isAuthInitialized(false) returns false and
    * isAuthInitialized(true) returns true; once the flag is true, both return true.
    */
   private boolean isAuthInitialized(boolean superuser)
   {
       // The user needs to be a superuser or the auth cache needs to be initialized
       return superuser || _isAuthInitialized;
   }

   // Using the given SAML token, authenticate for the specified session
   public boolean loginBySamlToken(
         Session session,
         SamlToken token)
   {
      // Reports every failure as false instead of throwing. A solution token bypasses the
      // initialization check, and the same token.isSolution() value later grants full access in
      // addConnection.
      if (_log.isDebugEnabled()) {
         _log.debug("Received new login by SAML token request.");
      }

      // Check that the auth info is initialized. If not, the SAML token is invalid
      if (!isAuthInitialized(token.isSolution()))
      {
          if (_log.isInfoEnabled()) {
              _log.info("auth cache not initialized");
         }

         return false;
      }

      Principal principal;
      try {
         // Each SSO failure maps to false. Communication and lookup failures are logged at info
         // level, while invalid users and service faults are logged as errors with their stack
         // trace.
         principal = _ssoPrincipalFactory.createUserPrincipal(token);
      } catch (InvalidUserException e) {
         if (_log.isErrorEnabled()) {
            _log.error("Invalid user", e);
         }
         return false;
      } catch (ServiceFaultException e) {
         if (_log.isErrorEnabled()) {
            _log.error("Unexpected exception", e);
         }
         return false;
      } catch (ServiceCommunicationException e) {
         if (_log.isInfoEnabled()) {
            _log.info("Cannot talk to SSO: " + e);
         }
         return false;
      } catch (ServiceNotFoundException e) {
         if (_log.isInfoEnabled()) {
            _log.info("Cannot find SSO: " + e);
         }
         return false;
      }

      try {
         // Registers the principal with the user session manager. Any VimAuthenticateException
         // raised here, including a user without login privileges, is logged and turned into
         // false.
         addConnection(session, principal, token.isSolution());
      } catch (VimAuthenticateException e) {
         if (_log.isErrorEnabled()) {
            _log.error("Authentication error: " + e);
         }
         return false;
      }

      if (_log.isDebugEnabled()) {
         _log.debug("Login by SAML token succeeded");
      }      
      return true;
   }

   // Do the dance for SSPI
   boolean loginBySSPI(final AuthenticationManager authenticationManager,
                       final HttpServletRequest request,
                       final HttpServletResponse response,
                       final String sspipackage)
               throws VimAuthenticateException
   {
      // One round of a challenge-response handshake. Returns true once the session is
      // authenticated and false after a 401 challenge has been sent, in which case the client must
      // call again with its next token. Unlike the SAML path, an uninitialized auth cache is
      // reported by throwing.
      if (_log.isDebugEnabled()) {
         _log.debug("Received new login by sspi request.");
      }

      // Check that the auth info is initialized. If not, the
      // SSPI login will not work
      if (!isAuthInitialized(false))
      {
          if (_log.isInfoEnabled()) {
              _log.info("auth cache not initialized");
          }

          throw new ServiceUninitializedException();
      }

      String base64Token = request.getHeader("Authorization");
      
      // A context left in the HTTP session by an earlier challenge round is reused, so that every
      // round of one negotiation runs against the same server context.
      SSPIServerContext info = (SSPIServerContext)
         request.getSession().getAttribute(SSPICONTEXT_KEY);

      if(info == null)
      {
         if (_log.isDebugEnabled()) {
            _log.debug("Authenticating using SSPI package : " + sspipackage);
         }
         // First round: no stored context yet, so a new one is created for the requested package.
         info = authenticationManager.getSSPIServerContext(sspipackage);
         if (_log.isDebugEnabled()) {
            _log.debug("Creating new server context");
         }
      }

      if(base64Token == null) {
         if (_log.isDebugEnabled()) {
            _log.debug("Client called loginBySSPI " +
                        "without Authorization header: " +
                        request.getRemoteAddr());
         }

         throw new BadRequestException("Authorization Header missing");
      }

      if (!base64Token.startsWith(SSPI_PREFIX)) {
         if (_log.isDebugEnabled()) {
            _log.debug("Client called loginBySSPI " +
               "with invalid Authorization header: " +
               request.getRemoteAddr());
         }
         throw new BadRequestException("Authorization Header malformed");
      }

      // Only the text after "SSPI " is passed to the authentication manager.
      base64Token = base64Token.substring(SSPI_PREFIX.length());

      try {
         // Either returns an authenticated session or throws SSPIChallengeException when the
         // handshake needs another round.
         final Session session =
            authenticationManager.loginBySSPI(info, base64Token);

         if(_log.isDebugEnabled()) {
            _log.debug("Login succeeded.");
         }

         // These steps must stay in this order: addConnectionForSSPISession reads the context
         // stored under SSPICONTEXT_KEY one line earlier, and without it it throws
         // NotAuthenticatedException.
         UserSessionUtil.setUserSession(response, session);
         setSessionObj(session, SSPICONTEXT_KEY, info);
         final HttpSession httpSession = request.getSession();
         // Clearing the attribute makes the next login on this HTTP session start a new
         // negotiation instead of resuming a finished one.
         httpSession.removeAttribute(SSPICONTEXT_KEY);
         setSessionObj(session, HTTPSESSION_KEY, httpSession);
         addConnectionForSSPISession(session);
         response.setStatus(200);

         return true; //signal caller to return
      } catch(SSPIChallengeException c) {
         response.setStatus(401);
         // Saves the context so that the client's next round continues this same negotiation.
         request.getSession().setAttribute(SSPICONTEXT_KEY, info);

         response.setHeader("WWW-Authenticate",
                            "SSPI realm=\"AuthenticationManager\"");
         response.setHeader(CHALLENGE_HEADER, c.base64Token());

         return false;
      }
   }

   /**
    * Session objects must be SessionObject instances, so arbitrary values are stored inside a
    * DummySessionObjectImpl wrapper, and a null value is stored wrapped as well.
    */
   private void setSessionObj(Session session, String key,
         Object obj)
   {
      DummySessionObjectImpl wrapper =
               new DummySessionObjectImpl(obj);
      session.putSessionObject(key, wrapper);
   }

   /**
    * Returns the unwrapped value, or null when the key is absent or holds anything other than a
    * DummySessionObjectImpl.
    */
   private Object getSessionObj(Session session, String key)
   {
      SessionObject obj = session.getSessionObject(key);

      if (obj != null && obj instanceof DummySessionObjectImpl)
      {
         return ((DummySessionObjectImpl)obj).get();
      }

      return null;
   }

   String acquireTicket(final AuthenticationManager authenticationManager,
                        final HttpServletRequest request)
           throws VimAuthenticateException
   {
      // The session is borrowed from the session manager. The finally block returns it on both
      // success and failure, and only when one was found.
      final Session session =
              UserSessionUtil.getUserSession(_sessionManager, request);

      try {
         // A request without a logged-in session fails before any ticket is requested.
         if (session == null) {
            throw new NotAuthenticatedException();
         }

         final String ticket =
                 authenticationManager.acquireSessionTicket(session);

         return ticket;
      } finally {
         if (session != null) {
            session.returnSession();
         }
      }
   }

   String createTicketForSessionByUserName(final AuthenticationManager authenticationManager,
                  final HttpServletRequest request, final HttpServletResponse response)
                          throws VimAuthenticateException, UnsupportedEncodingException {
      // Stays null unless a ticket was obtained; the finally block relies on this to decide
      // whether to close the new session.
      String ticket = null;

      if(_log.isDebugEnabled()) {
         _log.debug("Received new create session request.");
      }

      // The caller's own session must be a superuser session. It is returned right after the
      // check, before any further work, and a missing session counts as not superuser, which leads
      // to BadRequestException.
      Session reqSession = UserSessionUtil.getUserSession(_sessionManager, request);;

      try {
         if (!isSessionSuperUser(reqSession)) {
            throw new BadRequestException("This method not allowed on this session");
         }
      } finally {
         if (reqSession != null) {
            reqSession.returnSession();
         }
      }

      String base64Token = request.getHeader("Authorization");

      if(base64Token == null) {
         if (_log.isDebugEnabled()) {
            _log.debug("Client called createTicketForSessionByUserName " +
                        "without Authorization header: " +
                        request.getRemoteAddr());
         }

         throw new BadRequestException("Authorization header missing");
      }

      if (!base64Token.startsWith(USERNAME_PREFIX)) {
         if (_log.isDebugEnabled()) {
            _log.debug("Client called createTicketForSessionByUserName " +
               "with invalid Authorization header: " +
               request.getRemoteAddr());
         }

         throw new BadRequestException("Authorization header malformed");
      }

      base64Token = base64Token.substring(USERNAME_PREFIX.length());

      // For example, the header "USERNAME Ym9i" decodes to the user "bob". A value that decodes to
      // an empty name is rejected below.
      String user = new String(Base64.decode(base64Token),"UTF-8");

      if(user.length() == 0) {
         if (_log.isDebugEnabled()) {
            _log.debug("Client called createSession with invalid base64Token " +
                        "in header: " + request.getRemoteAddr());
         }

         throw new BadRequestException("BASE64 encoded user malformed");
      }

      // Check if there is an X-Authorization-Full-Access header. If it is set to
      // TRUE, a session with full access is created
      boolean fullAccess = false;
      // Compared without regard to case, so "true" and "TRUE" both grant full access. A missing
      // header or any other value means normal access.
      String fullAccessHeader = request.getHeader("X-Authorization-Full-Access");
      if ("TRUE".equalsIgnoreCase(fullAccessHeader))
      {
          fullAccess = true;
          // Full-access names get a fixed prefix before the principal is created and logged; for
          // example "bob" becomes "XXX-SuperUser-bob".
          user = "XXX-SuperUser-" + user;
      }

      if (_log.isDebugEnabled()) {
        _log.debug("Specified user to create session for: " + user);
      }

      // Check that the auth info is initialized. If not, the ticket acquisition will
      // not work
      if (!isAuthInitialized(fullAccess))
      {
         // Full-access requests pass this check even before initialization, because
         // isAuthInitialized(true) ignores the flag.
         if (_log.isInfoEnabled()) {
            _log.info("auth cache not initialized");
         }

          throw new ServiceUninitializedException();
      }
      // Create a session (session handles locking, etc)
      final Session session = _sessionManager.createSession();
      // The session is created before the checks inside the try block, so any failure after this
      // point reaches the finally block, which closes the session.
      if (session == null) {
         throw new SessionCreationException();
      }

      if (_log.isDebugEnabled()) {
        _log.debug("Login succeeded.");
      }

      try {
         // If we do not have a usersessionmanager then we cannot login
         if (_userSessionManager == null) {
            if (_log.isDebugEnabled()) {
               _log.error("UserSessionManager not initialized.");
            }

            throw new ServiceUninitializedException();
         }
         // create the authorization data for this session (the call to addconnection
         // does this as a side-effect)
         final Principal principal = createPrincipalForUser(fullAccess, user);

         // Notify the user session manager about the login
         // The user session manager will associate the user-sesssion with the particpant
         addConnection(session, principal, fullAccess);
         if (_log.isDebugEnabled()) {
            _log.debug("User session creation suceeded");
         }

         // now that connection is established, acquire a ticket
         ticket = authenticationManager.acquireSessionTicket(session);

         // Status 200 is set only after a ticket has been obtained; any earlier exception leaves
         // the status to the caller's error handling.
         response.setStatus(200);

      } finally {
         // if ticket == null, close the session
         session.returnSession();


         // On success the session is returned but left open, so the holder of the ticket can log
         // into it. On any exception the ticket is still null, and the session is returned and
         // then closed.
         if (ticket == null) {
            session.closeSession();
         }
      }

      // return ticket
      return ticket;
   }

   /**
    * Full access skips the SSO user lookup. Otherwise each SSO failure is mapped to an
    * authentication error: an invalid user becomes NoPrivilegesException, an unreachable or
    * missing service becomes SsoUnreachableException, and a service fault becomes a plain
    * VimAuthenticateException.
    */
   private Principal createPrincipalForUser(
         boolean fullAccess, String username) throws VimAuthenticateException
   {
      if(fullAccess) {
         return _ssoPrincipalFactory.createSuperUserPrincipal(username);
      }

      try {
         return _ssoPrincipalFactory.createUserPrincipal(username);
      } catch (InvalidUserException e) {
         throw new NoPrivilegesException(e);
      } catch (ServiceCommunicationException e) {
         throw new SsoUnreachableException(e);
      } catch (ServiceNotFoundException e) {
         throw new SsoUnreachableException(e);
      } catch (ServiceFaultException e) {
         throw new VimAuthenticateException(e);
      }
   }

   boolean isLinux() {
      final String osname = System.getProperty("os.name");
      // True for any OS name that does not contain "windows". Locale.ROOT keeps the lower-casing
      // independent of the default locale.
      return !osname.toLowerCase(Locale.ROOT).contains("windows");
   }


   void loginByTicket(final AuthenticationManager authenticationManager,
                      final HttpServletRequest request,
                      final HttpServletResponse response)
                      throws VimAuthenticateException {
      // Read from the request parameters rather than from a header.
      String ticket = request.getParameter("ticket");

      if(ticket == null) {
         if (_log.isInfoEnabled()) {
            _log.info("Client called loginByTicket " +
                        "without ticket parameter: " +
                        request.getRemoteAddr());
         }

         throw new InvalidTicketException("ticket not set");
      }
      if (_log.isInfoEnabled()) {
         // Only a truncated SHA-1 hash of the ticket is logged, never the raw ticket value.
         _log.info("Login attempt with ticket:" + SHA1HashGenerator.generateTruncated(ticket));
      }
      // login by ticket
      final Session session = authenticationManager.loginByTicket(ticket);
      // Fetched or created before the previous HTTP session is looked up, so the new login is tied
      // to the current HTTP session.
      final HttpSession httpSession = request.getSession();

      // set the usersession
      UserSessionUtil.setUserSession(response, session);
      if (_log.isInfoEnabled()) {
         _log.info("Ticketed login : Authenticated session:" + SHA1HashGenerator.generateTruncated(session.getId()));
      }
      // The HTTP session recorded by the previous login must be read before it is overwritten.
      // Invalidating it afterwards moves the server session over to the new HTTP session.
      HttpSession origSession =
               (HttpSession)getSessionObj(session, HTTPSESSION_KEY);
      setSessionObj(session, HTTPSESSION_KEY, httpSession);

      // On session migration by ticket, the original session is closed
      if (null != origSession) {
         origSession.invalidate();
      }

      response.setStatus(200);
   }

   void loginByCertificate(final AuthenticationManager authMgr,
                           final HttpServletRequest request,
                           final HttpServletResponse response)
           throws VimAuthenticateException
   {
      // Same challenge-response pattern as loginBySSPI, but it returns nothing and reports a
      // challenge only through the 401 response. Because isAuthInitialized(true) ignores the flag,
      // this check passes even before initialization.
      if(_log.isDebugEnabled()) {
         _log.debug("Received new login by certificate request.");
      }

      // Check that the auth info is initialized. If not, the
      // cert login will not work
      if (!isAuthInitialized(true))
      {
          if (_log.isInfoEnabled()) {
              _log.info("auth cache not initialized");
         }

          throw new ServiceUninitializedException();
      }

      String base64Token = request.getHeader("Authorization");

      if(base64Token == null) {
         if (_log.isDebugEnabled()) {
            _log.debug("Client called loginByCertificate " +
                    "without Authorization header: " +
                    request.getRemoteAddr());
         }

         throw new BadRequestException("Authorization header missing");
      }

      if (!base64Token.startsWith(CERT_PREFIX)) {
         if (_log.isDebugEnabled()) {
            _log.debug("Client called loginByCertificate " +
               "with invalid Authorization header: " +
               request.getRemoteAddr());
         }

         throw new BadRequestException("Authorization header malformed");
      }

      base64Token = base64Token.substring(CERT_PREFIX.length());

      // Unlike the SSPI flow, a new negotiation is stored in the HTTP session straight away,
      // before the first login attempt.
      CertificateNegotiation negInfo = (CertificateNegotiation)
         request.getSession().getAttribute(CERTCONTEXT_KEY);

      if(negInfo == null) {
         negInfo = authMgr.getCertificateNegotiation();
         request.getSession().setAttribute(CERTCONTEXT_KEY, negInfo);
      }

      try {
         final Session session =
            authMgr.loginByCertificate(negInfo, base64Token);

         // remove our cert context from session
         final HttpSession httpSession = request.getSession();
         UserSessionUtil.setUserSession(response, session);
         setSessionObj(session, CERTCONTEXT_KEY, negInfo);
         httpSession.removeAttribute(CERTCONTEXT_KEY);
         // Every certificate login gets the same fixed superuser principal with full access,
         // whatever the certificate identity.
         final Principal suPrincipal = new PrincipalContextImpl(VC_CERT_USER,
            new SuperUserContext(VC_CERT_USER));
         addConnection(session, suPrincipal, true);
         if (_log.isDebugEnabled()) {
            _log.debug("User login suceeded.");
         }

         response.setStatus(200);
      } catch(CertificateChallengeException c) {
         response.setStatus(401);
         // Stores the negotiation again so that the client's next CERT round resumes it.
         request.getSession().setAttribute(CERTCONTEXT_KEY, negInfo);
         response.setHeader("WWW-Authenticate",
                            "CERT realm=\"AuthenticationManager\"");
         response.setHeader(CHALLENGE_HEADER, c.base64Token());
      }
   }

   // Handle a logout
   public void logout(
         final HttpServletRequest request) throws NotAuthenticatedException
   {
      // getSession(false) avoids creating an HTTP session just to log out. The HTTP session is
      // invalidated before the server session is looked up.
      HttpSession httpsession = request.getSession(false);
      // close the session
      if (null != httpsession) {
         // removes unprotected UserSession context data hanging off this
         // session
         httpsession.invalidate();
      }
      try {
         final Session session =
                 UserSessionUtil.getUserSession(_sessionManager, request);
         // close the session
         if (session == null || session.getAuthData() == null) {
            // A session without auth data is returned and then treated as not logged in, so the
            // caller gets NotAuthenticatedException.
            if (session != null) {
               session.returnSession();
            }
            throw new NotAuthenticatedException();
         }
         else {
            if (_log.isDebugEnabled()) {
               _log.debug("Logged out session " +
                          SHA1HashGenerator.generateTruncated(session.getId()) + " for user " +
                          session.getAuthData().getUser());
            }
            // The borrow is released before closing. An IllegalStateException from the lookup or
            // the close is only logged, while NotAuthenticatedException still reaches the caller.
            session.returnSession(); // take the hit for the session lock.
            session.closeSession();   // closing
         }
      }
      catch (IllegalStateException ise) {
         // No data to clean
         if (_log.isErrorEnabled()) {
            _log.error(ise);
         }
      }
   }

   /**
    * Completes an SSPI login. It takes the context stored by loginBySSPI, clears it from the
    * server session, and registers a principal for the client user name without full access. Every
    * failure surfaces as VimAuthenticateException, wrapped where needed.
    */
   private void addConnectionForSSPISession(
         Session session) throws VimAuthenticateException {
      if (_userSessionManager == null) {
         if (_log.isErrorEnabled()) {
             _log.error("UserSessionManager not initialized.");
         }

         throw new ServiceUninitializedException();
      }

      if (session == null) {
         if (_log.isErrorEnabled()) {
            _log.error("Usersession object not present in session state. Not authenticated?");
         }

         throw new NotAuthenticatedException("Usersession object not found in session.");
      }

      SSPIServerContext context =
         (SSPIServerContext)getSessionObj(session, SSPICONTEXT_KEY);

      if (context == null) {
         if (_log.isErrorEnabled()) {
            _log.error("SSPI server context object not present. Not authenticated?");
         }

         throw new NotAuthenticatedException("SSPI server context object not found in session.");
      }

      // Overwrites the stored context with a wrapped null, so a later getSessionObj for this key
      // returns null.
      setSessionObj(session, SSPICONTEXT_KEY, null);

      try {
         final Principal principal = _ssoPrincipalFactory.createUserPrincipal(
               context.getClientUserName());

         boolean fullAccess = false;
         // create the authorization data for this session
         addConnection(session, principal, fullAccess);
      } catch (InvalidUserException e) {
         if (_log.isErrorEnabled()) {
            _log.error("Invalid user", e);
         }
         throw new VimAuthenticateException(e);
      } catch (ServiceFaultException e) {
         if (_log.isErrorEnabled()) {
            _log.error("Unexpected exception", e);
         }
         throw new VimAuthenticateException(e);
      } catch (ServiceCommunicationException e) {
         if (_log.isInfoEnabled()) {
            _log.info("Cannot talk to SSO: " + e);
         }
         throw new VimAuthenticateException(e);
      } catch (ServiceNotFoundException e) {
         if (_log.isInfoEnabled()) {
            _log.info("Cannot find SSO: " + e);
         }
         throw new VimAuthenticateException(e);
      } catch (VimAuthenticateException e) {
         if (_log.isErrorEnabled()) {
            _log.error("Authentication error: " + e);
         }
         // Rethrown unchanged, so addConnection's own errors, such as NoPrivilegesException, keep
         // their type.
         throw e;
      } catch (WinAuthException e) {
         throw new VimAuthenticateException(e);
      }
   }

   /**
    * Returns false for a null session or null auth data. The auth data must be a
    * SessionAuthDataImpl, because the cast is needed to reach its principal.
    */
   private boolean isSessionSuperUser(
         final Session session) throws VimAuthenticateException {
      if (session != null) {
         final SessionAuthDataImpl authData =
              (SessionAuthDataImpl)session.getAuthData();
         if (authData != null) {

            try {
               boolean result  = _vcAuthorizationManager.isSuperuser(
                      authData.getPrincipal());

               if (result) {
                  if (_log.isDebugEnabled()) {
                         _log.debug("Session is a super user session");
                  }
               } else {
                  if (_log.isDebugEnabled()) {
                      _log.debug("Session is not a super user session");
                  }
               }

               return result;
            } catch (AuthorizationException e) {
               // Authorization failures are wrapped, so callers see only VimAuthenticateException.
               throw new VimAuthenticateException(e);
            }
         }
      }

      if (_log.isDebugEnabled()) {
         _log.debug("Session is not authenticated, so is not a super user session");
      }

      return false;
   }

   /**
    * The user session manager reports whether the principal has login privileges. If it does not,
    * the connection just added is removed again before NoPrivilegesException is thrown, so a
    * rejected login leaves no registration behind.
    */
   private void addConnection(
           Session session, Principal principal, boolean fullaccess)
           throws VimAuthenticateException {
      boolean hasPrivileges;

      // Notify the auth handler about the login
      try {
         hasPrivileges =
                 _userSessionManager.addConnection(session, principal, fullaccess);
      } catch (AuthorizationException e) {
         throw new VimAuthenticateException(e);
      }

      final boolean hasLoginPrivilege = hasPrivileges;
      if (!hasLoginPrivilege) {
         if (_log.isInfoEnabled()) {
             _log.info("User has no privileges.");
         }

         _userSessionManager.removeConnection(principal);
         throw new NoPrivilegesException();
      }

   }
}
