/*
 * Supplies a SecurityTokenService client; AbstractTokenProvider holds one of these for its
 * subclasses. Failures are reported as not-found, communication or fault exceptions.
 */
package com.vmware.vim.dataservices.ssoauthentication;

import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceCommunicationException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceFaultException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceNotFoundException;
import com.vmware.vim.sso.client.SecurityTokenService;

public interface StsClientFactoryWrapper {
   SecurityTokenService getStsClient()
      throws ServiceNotFoundException,
             ServiceCommunicationException,
             ServiceFaultException;
}
