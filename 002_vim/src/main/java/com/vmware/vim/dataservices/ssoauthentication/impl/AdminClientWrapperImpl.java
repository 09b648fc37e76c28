/*
 * Performs SSO identity-source, user and group lookups through one lazily created AdminClient,
 * authenticated with the TokenProvider's SAML token. Each public lookup wraps its work in an
 * anonymous RetryAction whose hooks report whether a client exists, create it when missing,
 * discard and recreate it on reset, and run the actual query. All three lookups share the same
 * read-write lock. Client creation retries once after a token refresh when authentication fails.
 * The token provider and the factory must be injected before the first lookup.
 */
package com.vmware.vim.dataservices.ssoauthentication.impl;

import com.vmware.vim.dataservices.ssoauthentication.AdminClientFactoryWrapper;
import com.vmware.vim.dataservices.ssoauthentication.AdminClientWrapper;
import com.vmware.vim.dataservices.ssoauthentication.TokenProvider;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceAuthenticationException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceCommunicationException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceFaultException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceNotFoundException;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.admin.IdentitySourceManagement;
import com.vmware.vim.sso.admin.IdentitySources;
import com.vmware.vim.sso.admin.Principal;
import com.vmware.vim.sso.admin.PrincipalDiscovery;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.client.ClientConfiguration;
import com.vmware.vim.sso.admin.exception.ServiceException;
import com.vmware.vim.sso.client.exception.SsoException;

import java.security.PrivateKey;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdminClientWrapperImpl implements AdminClientWrapper {

   private static final Log _log = LogFactory.getLog(AdminClientWrapperImpl.class);

   /**
    * Injected via setTokenProvider; setup dereferences it without a null check, so it must be set
    * before any lookup.
    */
   private TokenProvider _tokenProvider;
   /**
    * Injected via setAdminClientFactoryWrapper and used for every client creation, including each
    * recreation after a reset.
    */
   private AdminClientFactoryWrapper _adminClientFactory;
   /**
    * Handed to every RetryAction through getLock, so all three lookups coordinate on the same
    * client fields.
    */
   private final ReadWriteLock _lock = new ReentrantReadWriteLock();

   // These fields may only be touched when holding _lock
   private AdminClient _adminClient;
   /**
    * Cleared together with _adminClient on reset; getIdentitySources checks it for null and
    * returns null rather than querying.
    */
   private IdentitySourceManagement _identSrcMgmt;

   public void setAdminClientFactoryWrapper(AdminClientFactoryWrapper adminClientFactory) {
      _adminClientFactory = adminClientFactory;
   }

   public void setTokenProvider(TokenProvider tokenProvider) {
      _tokenProvider = tokenProvider;
   }

   /**
    * When the first attempt throws ServiceAuthenticationException, which the log treats as an
    * expired token, the token is refreshed and setup runs once more. A second authentication
    * failure, like a refresh failure, is rethrown as ServiceFaultException. Not-found and
    * communication errors pass straight through.
    */
   private void setupAdminClient()
         throws ServiceNotFoundException,
                ServiceCommunicationException,
                ServiceFaultException {
      try {
         setupAdminClientInternal();
      }
      catch (ServiceAuthenticationException e) {
         if (_log.isDebugEnabled()) {
            _log.debug("SAML token expired, refreshing token");
         }
         try {
            _tokenProvider.refreshSamlToken();
         }
         catch (SsoException e1) {
            throw new ServiceFaultException("Could not refresh the token", e1);
         }
         try {
            setupAdminClientInternal();
         }
         catch (ServiceAuthenticationException e1) {
            throw new ServiceFaultException("Authentication error, could not create admin client.", e1);
         }
      }
   }

   private void setupAdminClientInternal()
         throws ServiceNotFoundException,
                ServiceCommunicationException,
                ServiceFaultException,
                ServiceAuthenticationException {
      if (_log.isDebugEnabled()) {
         _log.debug("Creating SSO Admin client");
      }
      ClientConfiguration.AuthenticationData authData;

      // With AbstractTokenProvider, getSamlToken returns the cached token, so the retry in
      // setupAdminClient picks up the token that was just refreshed.
      PrivateKey key = _tokenProvider.getPrivateKey();
      try {
         if (key != null) {
            authData =
                  new com.vmware.vim.sso.admin.client.ClientConfiguration.AuthenticationData(
                        _tokenProvider.getSamlToken(),
                        key);
         }
         else {
            authData =
                  new com.vmware.vim.sso.admin.client.ClientConfiguration.AuthenticationData(
                        _tokenProvider.getSamlToken());
         }
      }
      catch (SsoException e) {
         // Token acquisition errors become ServiceFaultException, which setupAdminClient does not
         // retry.
         throw new ServiceFaultException(e);
      }

      ClientConfiguration config = new ClientConfiguration(authData);
      // Reached only when _adminClient is null, either on first use or after resetAdminClient
      // cleared it.
      _adminClient = _adminClientFactory.createAdminClient(config);
      _identSrcMgmt = _adminClient.getIdentitySourceManagement();
   }

   /**
    * Synchronized on the instance, so concurrent identity-source reads run one at a time.
    */
   @Override
   public synchronized IdentitySources getIdentitySources()
         throws ServiceCommunicationException,
                ServiceException,
                ServiceNotFoundException,
                ServiceFaultException {
      return new RetryAction<IdentitySources>() {

         @Override
         protected IdentitySources doAction() throws ServiceException {
            // A missing identity-source manager yields null rather than an exception, so callers
            // must handle a null result.
            if (_identSrcMgmt != null) {
               return _identSrcMgmt.get();
            }
            _log.error("IdentitySourceManagement not available!");
            return null;
         }

         @Override
         protected void resetState()
               throws ServiceCommunicationException,
                      ServiceNotFoundException,
                      ServiceFaultException {
            // Disposes the current client and builds a new one under the same
            // retry-on-authentication rules as the initial setup.
            resetAdminClient();
         }

         @Override
         protected void setupInitialState()
               throws ServiceCommunicationException,
                      ServiceNotFoundException,
                      ServiceFaultException {
            // Creates the client only on first use or after a reset left it null; an existing
            // client is reused.
            if (_adminClient == null) {
               setupAdminClient();
            }
         }

         @Override
         protected boolean isInitialized() {
            return _adminClient != null;
         }

         @Override
         protected ReadWriteLock getLock() {
            return _lock;
         }
      }.execute();
   }

   @Override
   public Principal findUser(
         final String domain,
         final String userName)
         throws ServiceNotFoundException,
                ServiceCommunicationException,
                ServiceFaultException,
                ServiceException {
      return new RetryAction<Principal>() {
         @Override
         protected Principal doAction() throws ServiceException {
            PrincipalDiscovery
               principalDiscovery =
               _adminClient.getPrincipalDiscovery();
            // Looks up a person user by name and domain first. If none is found, it falls back to
            // a solution user searched by name only, so the domain is ignored in that case. Either
            // result is returned as a Principal, and a null from both lookups comes back as null.
            Object o =  principalDiscovery.findPersonUser(new PrincipalId(userName, domain));
            if (o == null) {
               o = principalDiscovery.findSolutionUser(userName);
            }
            return (Principal)o;
         }

         @Override
         protected void resetState()
               throws ServiceCommunicationException,
                      ServiceNotFoundException,
                      ServiceFaultException {
            // Same reset as the other lookups: dispose, clear and rebuild the shared client.
            resetAdminClient();
         }

         @Override
         protected void setupInitialState()
               throws ServiceCommunicationException,
                      ServiceNotFoundException,
                      ServiceFaultException {
            if (_adminClient == null) {
               setupAdminClient();
            }
         }

         @Override
         protected boolean isInitialized() {
            return _adminClient != null;
         }

         @Override
         protected ReadWriteLock getLock() {
            return _lock;
         }
      }.execute();
   }

   @Override
   public Principal findGroup(
         final String domain,
         final String groupName)
         throws ServiceNotFoundException,
                ServiceCommunicationException,
                ServiceFaultException,
                ServiceException {
      return new RetryAction<Principal>() {

         @Override
         protected Principal doAction() throws ServiceException {
            PrincipalDiscovery
               principalDiscovery =
               _adminClient.getPrincipalDiscovery();
            // Searches groups only, by name and domain, with no solution-user fallback as in
            // findUser.
            Principal
               groupOut =
               principalDiscovery.findGroup(new PrincipalId(
                     groupName,
                     domain));
            return groupOut;
         }

         @Override
         protected void resetState()
               throws ServiceCommunicationException,
                      ServiceNotFoundException,
                      ServiceFaultException {
            resetAdminClient();
         }

         @Override
         protected void setupInitialState()
               throws ServiceCommunicationException,
                      ServiceNotFoundException,
                      ServiceFaultException {
            if (_adminClient == null) {
               setupAdminClient();
            }
         }

         @Override
         protected boolean isInitialized() {
            return _adminClient != null;
         }

         @Override
         protected ReadWriteLock getLock() {
            return _lock;
         }
      }.execute();
   }

   /**
    * Always called within a write lock
    * @throws ServiceFaultException
    * @throws ServiceNotFoundException
    * @throws ServiceCommunicationException
    */
   private void resetAdminClient()
         throws ServiceCommunicationException,
                ServiceNotFoundException,
                ServiceFaultException {
      // Disposes only when a client exists. The fields are cleared before setup, so a failed
      // rebuild leaves the wrapper uninitialized and the next lookup tries setup again.
      if (_adminClient != null) {
         _adminClient.dispose();
         _adminClient = null;
         _identSrcMgmt = null;
      }
      // Runs even when no client existed, so a reset always ends with a fresh client or an
      // exception.
      setupAdminClient();
   }

}
