package com.vmware.vim.vcauthenticate.impl;

import com.vmware.vim.vmomi.core.util.SHA1HashGenerator;
import com.vmware.vim.vmomi.server.session.Session;
import com.vmware.vim.vmomi.server.session.SessionManager;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Contains methods for accessing the user session information
 * stored in request and response objects.
 */
public abstract class UserSessionUtil {
   private static final Log _log = LogFactory.getLog(UserSessionUtil.class);

   /**
    * Get the user session from a request
    */
   public static Session getUserSession(SessionManager manager, HttpServletRequest request) {
      Cookie sessionCookie = getSessionCookie(request);
      if (sessionCookie == null) {
         return null;
      }
      return manager.getSession(sessionCookie.getValue());
   }

   /**
    * Get whether a request's user is logged in
    * @return true if the user session is valid
    */
   public static boolean isLoggedIn(SessionManager manager, HttpServletRequest request) {
      Cookie sessionCookie = getSessionCookie(request);
      if (sessionCookie == null)
      {
         if (_log.isDebugEnabled())
         {
            _log.debug("session cookie not set in request; returning false");
         }
         return false;
      }
      Session session = manager.getSession(sessionCookie.getValue());
      try {
         return isLoggedIn(session);
      } finally {
         // The session is handed back whether or not the check succeeds.
         if (session != null) {
            session.returnSession();
         }
      }
   }

   /**
    * Get whether or not a session is logged in
    * @return true if the session is logged in
    */
   public static boolean isLoggedIn(Session usersession) {
      if (usersession == null)
      {
         if (_log.isDebugEnabled())
         {
            _log.debug("session not set in request; returning false");
         }
         return false;
      }
      if (usersession.getAuthData() == null)
      {
         if (_log.isDebugEnabled())
         {
            _log.debug(new StringBuilder()
                  .append("session ")
                  .append(SHA1HashGenerator.generateTruncated(usersession.getId()))
                  .append(" not authenticated;")
                  .append("returning false")
                  .toString());
         }
         return false;
      }
      return true;
   }

   /**
    * Set the existence of a user session in the response
    */
   public static void setUserSession(HttpServletResponse response, Session usersession) {
      // The cookie name must match getSessionCookie; path "/" sends it with every request to this
      // host.
      Cookie cookie = new Cookie("vmware_soap_session", usersession.getId());
      cookie.setPath("/");
      cookie.setHttpOnly(true);
      cookie.setSecure(true);
      response.addCookie(cookie);
   }

   /**
    * Remove the user session from the response.
    */
   public static void removeUserSession(
         HttpServletRequest request,
         HttpServletResponse response) {
      Cookie cookie = getSessionCookie(request);
      if (cookie == null)
      {
         throw new IllegalArgumentException("cookie not found");
      }
      // Max age 0 on the returned cookie makes the client discard it.
      cookie.setMaxAge(0);
      cookie.setPath("/");
      //re-add modified cookie to response
      response.addCookie(cookie);
   }


   private static Cookie getSessionCookie(HttpServletRequest request) {
      Cookie[] cookies = request.getCookies();
      // The servlet API gives null, not an empty array, when a request has no cookies.
      if (cookies == null) {
         return null;
      }
      // The first cookie with the session name wins if several are sent.
      for (Cookie cookie : cookies) {
         if ("vmware_soap_session".equals(cookie.getName())) {
            return cookie;
         }
      }
      return null;
   }
}
