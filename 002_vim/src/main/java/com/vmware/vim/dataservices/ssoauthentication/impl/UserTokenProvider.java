/*
 * Obtains a SAML token for a configured user by sending the user name and password set through the
 * setters to the STS client of the inherited factory; acquireSamlToken is this class's hook for
 * AbstractTokenProvider.
 */
package com.vmware.vim.dataservices.ssoauthentication.impl;

import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceCommunicationException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceFaultException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceNotFoundException;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.SsoException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserTokenProvider extends AbstractTokenProvider {
   private static final Log _log = LogFactory.getLog(UserTokenProvider.class);
   
   /**
    * Lifetime handed to TokenSpec.Builder, far shorter than the 86400 used for solution tokens.
    */
   private static final int TOKEN_LIFETIME = 120;
   private String _userName;
   private String _password;
   
   public void setUserName(String userName) {
      this._userName = userName;
   }

   public void setPassword(String password) {
      this._password = password;
   }

   @Override
   protected SamlToken acquireSamlToken() throws SsoException, ServiceNotFoundException, ServiceCommunicationException, ServiceFaultException{
      TokenSpec tokenSpec = new TokenSpec.Builder(TOKEN_LIFETIME).createTokenSpec();
      // The credentials are read on each call, so a later setter call changes the identity of
      // tokens acquired afterward.
      SamlToken token = _stsFactory.getStsClient().acquireToken(_userName, _password, tokenSpec);
      if (_log.isDebugEnabled()) {
         _log.debug(String.format("Successfully acquired token for %s", token.getSubject()));
      }
      return token;
   }

}
