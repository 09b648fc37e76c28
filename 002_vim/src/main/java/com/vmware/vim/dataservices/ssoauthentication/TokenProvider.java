/*
 * Hands out a SAML token and a private key that are used together to authenticate SSO admin calls.
 * refreshSamlToken replaces the token, and AdminClientWrapperImpl calls it when creating a client
 * fails authentication.
 */
package com.vmware.vim.dataservices.ssoauthentication;

import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceCommunicationException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceFaultException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceNotFoundException;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.SsoException;

import java.security.PrivateKey;

public interface TokenProvider {
   SamlToken getSamlToken()
      throws SsoException,
             ServiceNotFoundException,
             ServiceCommunicationException,
             ServiceFaultException;

   /**
    * May return null; AdminClientWrapperImpl then authenticates with the token alone.
    */
   PrivateKey getPrivateKey();

   void refreshSamlToken()
         throws SsoException,
                ServiceNotFoundException,
                ServiceCommunicationException,
                ServiceFaultException;
}
