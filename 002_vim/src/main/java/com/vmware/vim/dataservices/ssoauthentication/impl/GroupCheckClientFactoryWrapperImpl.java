/*
 * Creates group check clients from one shared factory that is built on the first request. The
 * factory is set up with the group check endpoint URI from the service locator and a truststore
 * whose only entry is that endpoint's SSL trust anchor. Double-checked locking on a private lock
 * object, together with a volatile field, lets only one thread build it. A failed build leaves the
 * field null, so the next request tries again.
 */
package com.vmware.vim.dataservices.ssoauthentication.impl;

import com.vmware.vim.dataservices.ssoauthentication.GroupCheckClientFactoryWrapper;
import com.vmware.vim.dataservices.ssoauthentication.ServiceLocator;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceAuthenticationException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceNotFoundException;
import com.vmware.vim.sso.admin.client.ClientConfiguration;
import com.vmware.vim.sso.admin.client.GroupCheckClient;
import com.vmware.vim.sso.admin.client.GroupCheckClientFactory;
import com.vmware.vim.sso.admin.client.InvalidCredentialsException;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientConfiguration;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientFactory;

import java.security.KeyStore;

/**
 * GroupCheckClientFactoryWrapper implementation
 */
public class GroupCheckClientFactoryWrapperImpl implements GroupCheckClientFactoryWrapper {
   private final ServiceLocator _lookupService;
   private final Object _groupCheckFactoryLock = new Object();
   /**
    * Volatile so the unlocked null check in createGroupCheckClient sees a factory only after it
    * has been fully built.
    */
   private volatile GroupCheckClientFactory _groupCheckFactory;

   public GroupCheckClientFactoryWrapperImpl(final ServiceLocator lookupService) {
      this._lookupService = lookupService;
   }

   private void populateGroupCheckClientFactory() throws ServiceNotFoundException,
         ServiceAuthenticationException {

      final VmomiClientConfiguration.Builder groupCheckClientConfigBuilder =
            new VmomiClientConfiguration.Builder(this._lookupService.getGroupCheckEndpoint().uri);

      try {
         final KeyStore trustStore = KeyStore.getInstance( "JKS" );
         // KeyStore.load(null) starts an empty in-memory store that can then take entries.
         trustStore.load(null);
         trustStore.setCertificateEntry("alias", this._lookupService.getGroupCheckEndpoint().sslTrustAnchor);

         // Only the truststore argument is given, and the other two are null.
         groupCheckClientConfigBuilder.setSslConfiguration(
               new VmomiClientConfiguration.SslConfiguration(null, trustStore, null));
      } catch (final Exception e) {
         // Any failure while building the truststore reaches the caller as an authentication
         // error.
         throw new ServiceAuthenticationException(e);
      }

      final VmomiClientConfiguration adminClientConfig = groupCheckClientConfigBuilder.createConfig();
      // The field is assigned last, after the configuration is complete.
      this._groupCheckFactory = VmomiClientFactory.createGroupCheckFactory(adminClientConfig);
   }

   /**
    *  Creates a group check client, building the factory on first use
    */
   public GroupCheckClient createGroupCheckClient(final ClientConfiguration config)
         throws ServiceNotFoundException, ServiceAuthenticationException {
      if (this._groupCheckFactory == null) {
         synchronized (this._groupCheckFactoryLock) {
            if (this._groupCheckFactory == null) {
               populateGroupCheckClientFactory();
            }
         }
      }
      try {
         return this._groupCheckFactory.createGroupCheckClient(config);
      } catch (final InvalidCredentialsException e) {
         // Rejected credentials become ServiceAuthenticationException, which
         // GroupCheckClientWrapperImpl treats as a sign to refresh the SAML token.
         throw new ServiceAuthenticationException("Authentication error, could not create group check client.", e);
      }
   }
}
