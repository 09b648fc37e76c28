/*
 * An HTTP servlet that handles authentication for both GET and POST by reading the "action"
 * request parameter and sending it to a login, session, ticket, logout or federation-port handler.
 * Login and session work goes to the injected AuthenticationHelper, passing it the injected
 * AuthenticationManager. Any exception raised on the way is caught in processRequest and turned
 * into an HTTP error by looking up its class in the static ERROR_MAP. Some failures also clear the
 * caller's user session first. The four setters must supply the collaborators before requests
 * arrive, and init fills in defaults for the two string settings left unset.
 */
package com.vmware.vim.vcauthenticate.servlets;

import com.vmware.vim.query.server.query.exception.SessionCreationException;
import com.vmware.vim.vcauthenticate.AuthenticationManager;
import com.vmware.vim.vcauthenticate.exception.AlreadyAuthenticatedException;
import com.vmware.vim.vcauthenticate.exception.BadRequestException;
import com.vmware.vim.vcauthenticate.exception.InvalidCertificateException;
import com.vmware.vim.vcauthenticate.exception.InvalidLoginException;
import com.vmware.vim.vcauthenticate.exception.InvalidTicketException;
import com.vmware.vim.vcauthenticate.exception.NoPrivilegesException;
import com.vmware.vim.vcauthenticate.exception.NotAuthenticatedException;
import com.vmware.vim.vcauthenticate.exception.ServiceUninitializedException;
import com.vmware.vim.vcauthenticate.exception.SsoUnreachableException;
import com.vmware.vim.vcauthenticate.exception.TicketNotAllowedException;
import com.vmware.vim.vcauthenticate.exception.TooManyTicketsException;
import com.vmware.vim.vcauthenticate.exception.VimAuthenticateException;
import com.vmware.vim.vcauthenticate.impl.UserSessionUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuthenticationServlet extends HttpServlet {

    private static final Log _log = LogFactory.getLog(AuthenticationServlet.class);
    /**
     * Template for the getFederationLoginPort reply, where %1$s is replaced by the first format
     * argument. For example, with _fedPort "10109" the body contains "<port>10109</port>".
     */
    private static final String FEDERATION_PEER_DATA_FORMAT =
                    "<federationData xmlns=\"urn:vmware:queryservice\">\n" +
                    "   <version>1</version>\n" +
                    "   <port>%1$s</port>\n" +
                    "</federationData>";

    private AuthenticationManager _authenticationManager;
    /**
     * Dereferenced by every login, ticket, session and logout path, so setAuthenticationHelper
     * must run before the first such request.
     */
    private AuthenticationHelper _authHelper;
    /**
     * Passed unchanged to the helper's SSPI login; init turns null into an empty string so the
     * helper never receives null.
     */
    private String _sspiPackage;
    /**
     * Kept as a string because it is only inserted into FEDERATION_PEER_DATA_FORMAT and never
     * parsed as a number.
     */
    private String _fedPort;

    @Override
    public void init() throws ServletException {
        super.init();
        // Defaults apply only when the setter was not called first, so a value injected before
        // init is kept.
        if (_sspiPackage == null) {
            _sspiPackage = "";
        }
        if (_fedPort == null) {
            _fedPort = "10109";
        }
    }

    /**
     * Dispatches HTTP POST requests.
     * @throws ServletException
     * @throws IOException
     */

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Dispatches HTTP GET requests.
     */

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        processRequest(request,response);
    }

    /**
     * Processes requests for both HTTP <code>GET</code> and <code>POST</code>
     * methods.
     * @param request servlet request
     * @param response servlet response
     */
    protected void processRequest(HttpServletRequest request,
                                    HttpServletResponse response) {

        // A missing parameter is rejected before the try block, so it ends as 400 "Bad request"
        // through the BadRequestException entry in ERROR_MAP.
        String action = request.getParameter("action");
        if (action == null) {
            if (_log.isDebugEnabled()) {
                _log.debug("Client sent a request without action: " + request.getRemoteAddr());
            }
            sendSecurityException(response, new BadRequestException("action not specified"));
            return;
        }
        try {
            if (action.equals("loginBySSPI")) {
                // The three login actions are refused for a request the helper already sees as
                // logged in. The AlreadyAuthenticatedException becomes 400 "Session already
                // authenticated".
                if (!_authHelper.isLoggedIn(request)) {
                    if (_log.isInfoEnabled()) {
                        _log.info("Received login by SSPI request from " + request.getRemoteAddr());
                    }
                    loginBySSPI(request, response);
                } else {
                    throw new AlreadyAuthenticatedException();
                }
            }
            else if (action.equals("loginByTicket")) {
                if (!_authHelper.isLoggedIn(request)) {
                    if (_log.isInfoEnabled()) {
                        _log.info("Received login by ticket request from " + request.getRemoteAddr());
                    }
                    loginByTicket(request, response);
                } else {
                    throw new AlreadyAuthenticatedException();
                }
            }
            else if (action.equals("loginByCertificate")) {
                // Unlike the SSPI and ticket branches, this one logs the request before the
                // logged-in check, so refused certificate logins are logged too.
                if (_log.isInfoEnabled()) {
                    _log.info("Received login by certificate request from " + request.getRemoteAddr());
                }
                if (!_authHelper.isLoggedIn(request)) {
                    loginByCertificate(request, response);
                } else {
                    throw new AlreadyAuthenticatedException();
                }
            } else if (action.equals("createSessionByUserName")) {
                if (_log.isInfoEnabled()) {
                    _log.info("Received create session request from " + request.getRemoteAddr());
                }
                // Unlike the login actions, this branch and the branches after it do no logged-in
                // check here and leave any such check to the helper.
                createSessionByUserName(request, response);
            } else if (action.equals("acquireTicket")) {
                if (_log.isInfoEnabled()) {
                    _log.info("Received new acquire ticket request from " + request.getRemoteAddr());
                }
                acquireTicket(request,response);
            } else if (action.equals("logout")) {
                if (_log.isInfoEnabled()) {
                    _log.info("Received new logout request from " + request.getRemoteAddr());
                }
                logout(request, response);
            } else if (action.equals("getFederationLoginPort")) {
                if (_log.isInfoEnabled()) {
                    _log.info("Received new federation port request from " + request.getRemoteAddr());
                }
                writeFedPort(response);
            } else {
                if (_log.isInfoEnabled()) {
                    _log.info("Client sent unrecognized action: " + request.getRemoteAddr());
                }
                sendSecurityException(response, new BadRequestException("Unrecognized action " + action));
            }
        }
        catch (SessionCreationException e) {
            sendSecurityException(response, e);
        }
        catch (BadRequestException e) {
            sendSecurityException(response, e);
        }
        catch (NoPrivilegesException e) {
            // These four failures first remove the stored user session so the client is not left
            // with stale credentials. The error is then sent as usual.
            removeUserCredentials(request, response);
            sendSecurityException(response, e);
        }
        catch (NotAuthenticatedException e) {
            removeUserCredentials(request, response);
            sendSecurityException(response, e);
        }
        catch (ServiceUninitializedException e) {
            removeUserCredentials(request, response);
            sendSecurityException(response, e);
        }
        catch (SsoUnreachableException e) {
            removeUserCredentials(request, response);
            sendSecurityException(response, e);
        }

        catch (VimAuthenticateException e) {
            // Catches the rest of the VimAuthenticateException family. Each is mapped by its exact
            // class, so a subclass with no entry of its own gets the generic 500 "Unknown error".
            sendSecurityException(response, e);
        }
    }

    /**
     * Writes the federation data with the Query Service port to the response
     * output stream.
     */
    private void writeFedPort(HttpServletResponse response)  {
        // Declared outside the try so the finally block can close the writer even when writing
        // fails.
        PrintWriter w = null;
        try {
            w = response.getWriter();
            w.format(FEDERATION_PEER_DATA_FORMAT, _fedPort);
            w.flush();
            // An IOException skips this status and is only logged at debug level, leaving the
            // response as the container left it.
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (IOException e) {
            if (_log.isDebugEnabled()) {
                _log.debug(e);
            }
        } finally {
            if (w != null) {
                w.close();
            }
        }
    }

   /**
    * Uses SSPI packages to autheticate to ticket seeding VC
    * @param request  servlet request
    * @param response servlet response
    */
    private void loginBySSPI(HttpServletRequest request, HttpServletResponse response)
                       throws VimAuthenticateException {
            // The SSPI package chosen in init or by the setter is passed along with the manager,
            // and the helper writes any reply to the response itself.
            _authHelper.loginBySSPI(_authenticationManager, request, response, _sspiPackage);
    }

   /**
    * Uses certificate login mechanism to autheticate to ticket seeding VC
    * @param request  servlet request
    * @param response servlet response
    */
    private void loginByCertificate(HttpServletRequest request, HttpServletResponse response)
                        throws VimAuthenticateException {
            _authHelper.loginByCertificate(_authenticationManager, request, response);
    }

   /**
    * Uses ticket login mechanism to autheticate to ticket seeding VC
    * @param request  servlet request
    * @param response servlet response
    */
    private void loginByTicket(HttpServletRequest request, HttpServletResponse response)
                        throws VimAuthenticateException {
            _authHelper.loginByTicket(_authenticationManager, request, response);
    }

   /**
    * Acquires a ticket and writes it to the response as plain text.
    * @param request  servlet request
    * @param response servlet response
    */
    private void acquireTicket(HttpServletRequest request, HttpServletResponse response)
    throws VimAuthenticateException {
            // Any VimAuthenticateException from the helper reaches processRequest before the
            // status is set, so a failed acquisition writes no ticket.
            String ticket = _authHelper.acquireTicket(_authenticationManager, request);
            response.setStatus(HttpServletResponse.SC_OK);
            // Status and content type are set before the body, because writing through getWriter
            // can commit the response.
            response.setContentType("text/plain");
            try {
                response.getWriter().write(ticket);
            }
            catch (IOException e) {
                if (_log.isInfoEnabled()) {
                    _log.info("Error writing to client:" + e.getMessage());
                }
            }
    }

   /**
    * Creates a session for the passed in VC user name and writes a ticket
    * for it to the response, or fails with an error
    * @param request  servlet request
    * @param response servlet response
    * @throws VimAuthenticateException
    */
    private void createSessionByUserName(HttpServletRequest request, HttpServletResponse response)
    throws VimAuthenticateException {
        try {
            // The helper also receives the response, so it may change it before the ticket is
            // written here.
            String ticket = _authHelper.createTicketForSessionByUserName(_authenticationManager,
                                                                           request, response);
            // A null ticket is reported as a plain VimAuthenticateException, which processRequest
            // maps to 500 "Security error".
            if (ticket == null) {
                throw new VimAuthenticateException("Error creating user session ticket");
            }
            response.setContentType("text/plain");
            try {
                 response.getWriter().write(ticket);
            } catch (IOException e) {
                if (_log.isInfoEnabled()) {
                    _log.info("Client write failed: " + e.getMessage());
                }
            }
        } catch (UnsupportedEncodingException e) {
            // This exception is logged and not rethrown, so processRequest sends no error response
            // for it.
            _log.error("Failed to encode user" + e.getMessage());
        }
    }

    private void logout(HttpServletRequest request, HttpServletResponse response)
    throws VimAuthenticateException {
        // Any VimAuthenticateException from the helper skips the 200 status and is mapped in
        // processRequest instead.
        _authHelper.logout(request);
        response.setStatus(HttpServletResponse.SC_OK);
    }

    /**
     * Send an exception of a recognized type to the client, and if not,
     * a generic 500 "Unknown error" response will be sent.
     * @param response
     * @param e
     */

    private void sendSecurityException(HttpServletResponse response, Exception e) {
        // Lookup uses the exact runtime class, not its superclasses. For example,
        // NoPrivilegesException yields 403 "No privileges for user", while an unlisted subclass
        // yields null.
        StatusCode code = ERROR_MAP.get(e.getClass());
        try {
            // Unmapped exceptions are logged with their stack trace and answered with 500 "Unknown
            // error", never with the exception's own message.
            if (code == null) {
                if (_log.isErrorEnabled()) {
                    _log.error("Unknown exception encountered ", e);
                }
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unknown error");
                return;
            } else  if (code._status == HttpServletResponse.SC_INTERNAL_SERVER_ERROR) {
                if (_log.isErrorEnabled()) {
                    _log.error("Internal error reported due to: ",e);
                }
            }
            if (_log.isInfoEnabled()) {
                _log.info("Sending security error because of exception : " + e);
            }
            // Sends only the fixed description from the map, so exception messages such as
            // "Unrecognized action ..." stay in the log and never reach the client.
            response.sendError(code._status,code._description);
        } catch (IOException e1) {
            if (_log.isInfoEnabled()) {
                _log.info("Got exception sending response to client:",e1);
            }
        }
    }

    private void removeUserCredentials(HttpServletRequest request,
            HttpServletResponse response) {
        // Every exception from the session removal is swallowed and logged at debug level, so the
        // error response that follows is still sent.
        try {
            UserSessionUtil.removeUserSession(request, response);
        } catch (Exception e) {
            if (_log.isDebugEnabled()) {
                _log.debug(e);
            }
        }
    }

    /**
     * Pairs an HTTP status code with the short message passed to sendError for one exception
     * class.
     */
    private static class StatusCode {
        int    _status;
        String _description;
        StatusCode(int status, String description) {
            _status = status;
            _description = description;
        }
    }

    /**
     * Written only in the static block below and only read afterwards, keyed by concrete exception
     * class.
     */
    private static final Map<Class<?>, StatusCode> ERROR_MAP = new HashMap<Class<?>, StatusCode>();

    static {
        // A put with a key already present replaces the earlier value, so each class ends with the
        // last StatusCode given for it.
        ERROR_MAP.put(SessionCreationException.class, new StatusCode(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Invalid credentials"));
        ERROR_MAP.put(InvalidLoginException.class, new StatusCode(HttpServletResponse.SC_UNAUTHORIZED, "Invalid credentials"));
        ERROR_MAP.put(InvalidCertificateException.class, new StatusCode(HttpServletResponse.SC_UNAUTHORIZED, "Invalid certificate"));
        ERROR_MAP.put(NotAuthenticatedException.class, new StatusCode(HttpServletResponse.SC_UNAUTHORIZED, "Not authenticated"));
        ERROR_MAP.put(AlreadyAuthenticatedException.class, new StatusCode(HttpServletResponse.SC_BAD_REQUEST, "Session already authenticated"));
        ERROR_MAP.put(TooManyTicketsException.class, new StatusCode(HttpServletResponse.SC_BAD_REQUEST, "Too many outstanding requests"));
        ERROR_MAP.put(TicketNotAllowedException.class, new StatusCode(HttpServletResponse.SC_BAD_REQUEST, "Ticket not allowed on session"));
        ERROR_MAP.put(TicketNotAllowedException.class, new StatusCode(HttpServletResponse.SC_BAD_REQUEST, "Ticket not allowed on session"));
        ERROR_MAP.put(InvalidTicketException.class, new StatusCode(HttpServletResponse.SC_BAD_REQUEST, "Ticket invalid"));
        ERROR_MAP.put(BadRequestException.class, new StatusCode(HttpServletResponse.SC_BAD_REQUEST, "Bad request"));
        ERROR_MAP.put(NoPrivilegesException.class, new StatusCode(HttpServletResponse.SC_FORBIDDEN, "No privileges for user"));
        ERROR_MAP.put(ServiceUninitializedException.class, new StatusCode(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Service uninitialized"));
        ERROR_MAP.put(SsoUnreachableException.class, new StatusCode(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "SSO is unreachable"));
        // The base exception class maps to 500, which is the case that sendSecurityException logs
        // at error level with a stack trace.
        ERROR_MAP.put(VimAuthenticateException.class, new StatusCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Security error"));
    }

    /**
     * Setters are meant for injection before the servlet serves requests, since the fields are
     * read without null checks in the request paths.
     */
    public void setAuthenticationManager(AuthenticationManager authenticationManager) {
        _authenticationManager = authenticationManager;
    }

    public void setAuthenticationHelper(AuthenticationHelper authHelper) {
        _authHelper = authHelper;
    }

    /**
     * Leaving this unset, or setting it to null before init, results in an empty SSPI package
     * name.
     */
    public void setDefaultSspiPackage(String defaultSspiPackage) {
        _sspiPackage = defaultSspiPackage;
    }

    /**
     * Leaving this unset, or setting it to null before init, results in the default "10109".
     */
    public void setFederationPort(String fedPort) {
        _fedPort = fedPort;
    }
}
