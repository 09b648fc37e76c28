/*
 * Builds a GroupCheckClient from a caller-supplied ClientConfiguration, declaring
 * ServiceNotFoundException and ServiceAuthenticationException as its failures.
 */
package com.vmware.vim.dataservices.ssoauthentication;

import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceAuthenticationException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceNotFoundException;
import com.vmware.vim.sso.admin.client.ClientConfiguration;
import com.vmware.vim.sso.admin.client.GroupCheckClient;

public interface GroupCheckClientFactoryWrapper {
   GroupCheckClient createGroupCheckClient(
         ClientConfiguration groupCheckClientConfiguration)
         throws ServiceNotFoundException,
                ServiceAuthenticationException;
}
