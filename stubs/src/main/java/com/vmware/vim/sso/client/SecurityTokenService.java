// Stand-in for the sign-in service's token client library, which no registry serves: the token
// service, which issues tokens for a user's password or a solution user's certificate.
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.client.exception.SsoException;

public interface SecurityTokenService {
   SamlToken acquireToken(String user, String password, TokenSpec spec) throws SsoException;

   SamlToken acquireTokenByCertificate(TokenSpec spec) throws SsoException;
}
