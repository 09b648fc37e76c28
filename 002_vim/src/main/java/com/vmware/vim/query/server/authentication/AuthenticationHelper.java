package com.vmware.vim.query.server.authentication;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.server.session.Session;

/**
 * Logs a session in with a token of the sign-in service.
 */
public interface AuthenticationHelper {
   boolean loginBySamlToken(Session session, SamlToken token);
}
