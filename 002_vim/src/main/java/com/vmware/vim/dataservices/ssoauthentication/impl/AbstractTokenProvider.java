/*
 * Caches one SAML token per provider instance. The token is obtained lazily through the subclass
 * hook acquireSamlToken and replaced on demand through refreshSamlToken. Both token methods lock
 * on the instance, so concurrent first calls acquire only once. The private key and STS factory
 * are injected through setters and held for subclasses.
 */
package com.vmware.vim.dataservices.ssoauthentication.impl;

import com.vmware.vim.dataservices.ssoauthentication.StsClientFactoryWrapper;
import com.vmware.vim.dataservices.ssoauthentication.TokenProvider;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceCommunicationException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceFaultException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceNotFoundException;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.SsoException;

import java.security.PrivateKey;

public abstract class AbstractTokenProvider implements TokenProvider {
   protected SamlToken _samlToken;
   protected StsClientFactoryWrapper _stsFactory;
   protected PrivateKey _privateKey;

   public void setPrivateKey(PrivateKey privateKey) {
      _privateKey = privateKey;
   }

   public void setStsFactoryWrapper(StsClientFactoryWrapper stsFactory) {
      _stsFactory = stsFactory;
   }


   @Override
   public synchronized SamlToken getSamlToken()
      throws SsoException,
             ServiceNotFoundException,
             ServiceCommunicationException,
             ServiceFaultException {
      // If acquisition throws, the field stays null and the next call tries again.
      if (_samlToken == null) {
         _samlToken = acquireSamlToken();
      }
      return _samlToken;
   }

   @Override
   public synchronized void refreshSamlToken()
         throws SsoException,
                ServiceNotFoundException,
                ServiceCommunicationException,
                ServiceFaultException {
      // Replaces the cached token even when one exists; if acquisition throws, the previous token
      // is kept.
      _samlToken = acquireSamlToken();
   }


   @Override
   public PrivateKey getPrivateKey() {
      return _privateKey;
   }

   protected abstract SamlToken acquireSamlToken()
         throws SsoException,
                ServiceNotFoundException,
                ServiceCommunicationException,
                ServiceFaultException;

}
