package com.vmware.vim.query.server.authentication;

import com.vmware.vim.vmomi.server.session.Session;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The session checks the query server makes before it serves a call.
 */
public interface AuthenticationChecker {
   boolean isEnabled();

   boolean isAuthenticated(Session session);

   boolean isAuthenticated(HttpServletRequest request);

   boolean isSuperuser(Session session);

   Session getSession(HttpServletRequest request);

   void sendNotAuthenticatedResponse(HttpServletResponse response);
}
