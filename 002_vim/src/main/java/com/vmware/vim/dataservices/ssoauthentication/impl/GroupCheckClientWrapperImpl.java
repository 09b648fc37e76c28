/*
 * Looks up every parent group of a user through a cached group check client. The client
 * authenticates with the SAML token from the token provider, plus its private key when one is
 * present. findAllGroups is synchronized and gives the lookup to a RetryAction together with hooks
 * that create the client when none is cached, dispose and rebuild it on reset, report whether it
 * exists and share a read-write lock. When creating the client fails authentication, the token is
 * refreshed once and creation is tried again.
 */
package com.vmware.vim.dataservices.ssoauthentication.impl;

import com.vmware.vim.dataservices.ssoauthentication.GroupCheckClientFactoryWrapper;
import com.vmware.vim.dataservices.ssoauthentication.GroupCheckClientWrapper;
import com.vmware.vim.dataservices.ssoauthentication.TokenProvider;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceAuthenticationException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceCommunicationException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceFaultException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceNotFoundException;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.admin.client.ClientConfiguration;
import com.vmware.vim.sso.admin.client.GroupCheckClient;
import com.vmware.vim.sso.admin.exception.ServiceException;
import com.vmware.vim.sso.client.exception.SsoException;

import java.security.PrivateKey;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * GroupClientWrapper Class
 */
public class GroupCheckClientWrapperImpl implements GroupCheckClientWrapper {
   private static final Log _log = LogFactory.getLog(GroupCheckClientWrapperImpl.class);
   private TokenProvider _tokenProvider;
   private GroupCheckClientFactoryWrapper _groupCheckClientFactoryWrapper;

   /**
    * Handed to RetryAction through getLock. Calls are also serialised by the synchronized
    * findAllGroups.
    */
   private final ReadWriteLock _lock = new ReentrantReadWriteLock();
   /**
    * Null before the first setup and after a reset has disposed the previous client.
    */
   private GroupCheckClient _groupCheckClient;

   public void setGroupCheckClientFactory(final GroupCheckClientFactoryWrapper groupCheckClientFactoryWrapper) {
      this._groupCheckClientFactoryWrapper = groupCheckClientFactoryWrapper;
   }

   public void setTokenProvider(final TokenProvider tokenProvider) {
      this._tokenProvider = tokenProvider;
   }

   private void setupGroupCheckClient() throws ServiceCommunicationException,
         ServiceNotFoundException, ServiceFaultException {
      try {
         setupGroupClientInternal();
      } catch (final ServiceAuthenticationException e) {
         if (_log.isDebugEnabled()) {
            _log.debug("SAML token expired, refreshing token");
         }
         try {
            this._tokenProvider.refreshSamlToken();
         } catch (final SsoException e1) {
            throw new ServiceFaultException("Could not refresh the token", e1);
         }
         try {
            setupGroupClientInternal();
         } catch (final ServiceAuthenticationException e1) {
            throw new ServiceFaultException(
                  "Authentication error, could not create group admin client.", e1);
         }
      }
   }

   /*
    * Must be called from a synchronized block
    */
   private void setupGroupClientInternal() throws ServiceNotFoundException,
         ServiceCommunicationException,
         ServiceFaultException, ServiceAuthenticationException {
      if (_log.isDebugEnabled()) {
         _log.debug("Creating SSO Group Check client");
      }
      // Without a private key the authentication data carries only the SAML token.
      final PrivateKey key = this._tokenProvider.getPrivateKey();
      ClientConfiguration.AuthenticationData authData;
      try {
         if (key != null) {
            authData =
                  new ClientConfiguration.AuthenticationData(this._tokenProvider.getSamlToken(), key);
         } else {
            authData = new ClientConfiguration.AuthenticationData(this._tokenProvider.getSamlToken());
         }
      } catch (final SsoException e) {
         // Failure to obtain the token is wrapped as ServiceFaultException.
         throw new ServiceFaultException(e);
      }
      final ClientConfiguration config = new ClientConfiguration(authData);
      // Assigned only when creation succeeds, so a failed setup leaves the field as it was.
      this._groupCheckClient = this._groupCheckClientFactoryWrapper.createGroupCheckClient(config);
   }

   @Override
   public synchronized Set<PrincipalId> findAllGroups(final PrincipalId user) throws
         ServiceException, ServiceCommunicationException, ServiceNotFoundException,
         ServiceFaultException {
      return new RetryAction<Set<PrincipalId>>() {
         @Override
         protected Set<PrincipalId> doAction() throws ServiceException {
            // Reads the field each time it runs, so a retry after resetState uses the rebuilt
            // client.
            return _groupCheckClient.getGroupChecker().findAllParentGroups(user);
         }

         @Override
         protected void resetState() throws ServiceCommunicationException,
               ServiceNotFoundException,ServiceFaultException {
            if (_groupCheckClient != null) {
               // The old client is disposed and cleared before the rebuild, so if setup then fails
               // the field stays null and isInitialized reports false.
               _groupCheckClient.dispose();
               _groupCheckClient = null;
            }
            setupGroupCheckClient();
         }

         @Override
         protected void setupInitialState() throws ServiceCommunicationException,
               ServiceNotFoundException,ServiceFaultException{
            // Builds a client only when none is cached, so repeated lookups reuse the same client.
            if (_groupCheckClient == null) {
               setupGroupCheckClient();
            }
         }

         @Override
         protected boolean isInitialized() {
            return _groupCheckClient != null;
         }

         @Override
         protected ReadWriteLock getLock() {
            return _lock;
         }
      }.execute();
   }
}
