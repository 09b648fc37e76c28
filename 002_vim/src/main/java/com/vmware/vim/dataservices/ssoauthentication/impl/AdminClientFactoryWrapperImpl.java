/*
 * Lazily builds one shared SSO AdminClientFactory from the admin endpoint located by the
 * ServiceLocator, then uses it to create AdminClient instances with or without caller-supplied
 * authentication configuration. The factory is created on first use through double-checked
 * locking, and later calls reuse it. Any failure while building the trust store becomes
 * ServiceNotFoundException, and invalid credentials during client creation become
 * ServiceAuthenticationException.
 */
package com.vmware.vim.dataservices.ssoauthentication.impl;

import com.vmware.vim.dataservices.ssoauthentication.AdminClientFactoryWrapper;
import com.vmware.vim.dataservices.ssoauthentication.ServiceLocator;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceAuthenticationException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceNotFoundException;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.client.AdminClientFactory;
import com.vmware.vim.sso.admin.client.ClientConfiguration;
import com.vmware.vim.sso.admin.client.InvalidCredentialsException;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientConfiguration;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientFactory;

import java.security.KeyStore;

public class AdminClientFactoryWrapperImpl implements
      AdminClientFactoryWrapper {
   private final ServiceLocator _serviceLocator;
   private final Object _adminFactoryLock = new Object();

   /**
    * Volatile, so the unlocked null check in setupAdminClientFactory sees a fully built factory
    * once another thread has published it.
    */
   private volatile AdminClientFactory _adminClientFactory;

   public AdminClientFactoryWrapperImpl(
         ServiceLocator serviceLocator) {
      _serviceLocator = serviceLocator;
   }

   private void populateAdminClientFactory() throws ServiceNotFoundException {
      VmomiClientConfiguration.Builder
         adminClientConfigBuilder =
      new VmomiClientConfiguration.Builder(
            _serviceLocator.getSsoAdminEndpoint().uri,
            VmomiClientConfiguration.Version.Version1_5);

      // The trust store holds a single certificate entry taken from the located group-check
      // endpoint's trust anchor. Loading with null first initializes an empty store, without which
      // setCertificateEntry would throw.
      try {
         KeyStore trustStore;
         trustStore = KeyStore.getInstance("JKS");
         trustStore.load(null);
         trustStore.setCertificateEntry("alias",
                                        _serviceLocator.getGroupCheckEndpoint().sslTrustAnchor);
         adminClientConfigBuilder.setSslConfiguration(
               new VmomiClientConfiguration.SslConfiguration(null, trustStore, null));
      }
      catch (Exception e) {
         throw new ServiceNotFoundException(e);
      }

      VmomiClientConfiguration adminClientConfig = adminClientConfigBuilder.createConfig();
      _adminClientFactory = VmomiClientFactory.createAdminClientFactory(adminClientConfig);
   }

   @Override
   public AdminClient createAdminClient(
         ClientConfiguration adminClientConfig)
         throws ServiceNotFoundException,
                ServiceAuthenticationException {
      setupAdminClientFactory();
      try {
         return _adminClientFactory.createAdminClient(adminClientConfig);
      }
      catch (InvalidCredentialsException e) {
         throw new ServiceAuthenticationException("Authentication error, could not create admin client.", e);
      }
   }

   @Override
   public AdminClient createAdminClient()
         throws ServiceNotFoundException {
      setupAdminClientFactory();
      return _adminClientFactory.createAdminClient();
   }

   /**
    * If populateAdminClientFactory throws, the field stays null, so the next call retries the
    * whole setup.
    */
   private void setupAdminClientFactory() throws ServiceNotFoundException {
      if (_adminClientFactory == null) {
         synchronized (_adminFactoryLock) {
            if (_adminClientFactory == null) {
               populateAdminClientFactory();
            }
         }
      }
   }

}
