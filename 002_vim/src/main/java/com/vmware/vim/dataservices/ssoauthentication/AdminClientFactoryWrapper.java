package com.vmware.vim.dataservices.ssoauthentication;

import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceAuthenticationException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceNotFoundException;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.client.ClientConfiguration;

/**
 * Factory for admin client instances. Has two methods to create an
 * SSO admin client: one with a client configuration carrying the
 * authentication data, and one without.
 */
public interface AdminClientFactoryWrapper {
   /**
    * Creates an admin client with the provided configuration (getSsoAdminEndpoint())
    * @return An admin client instance.
    */
   AdminClient createAdminClient(
         ClientConfiguration adminClientConfiguration)
         throws ServiceNotFoundException,
               ServiceAuthenticationException;

   /*
    * Creates an AdminClient instance without a client configuration.
    */
   AdminClient createAdminClient()
         throws ServiceNotFoundException;
}
