/*
 * Declares lookups against the SSO administration service: reading the configured identity sources
 * and finding a single user or group by domain and name. Each lookup can fail with the SSO
 * library's ServiceException or with this package's not-found, communication and fault exceptions.
 */
package com.vmware.vim.dataservices.ssoauthentication;

import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceCommunicationException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceFaultException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceNotFoundException;
import com.vmware.vim.sso.admin.IdentitySources;
import com.vmware.vim.sso.admin.Principal;
import com.vmware.vim.sso.admin.exception.ServiceException;

/**
 * Communications with this client must be synchronized by caller
 */
public interface AdminClientWrapper {

   IdentitySources getIdentitySources()
         throws ServiceException,
                ServiceCommunicationException,
                ServiceNotFoundException,
                ServiceFaultException;

   /**
    * Takes the domain first, then the name; AdminClientWrapperImpl falls back to a solution-user
    * lookup by name alone when no person user matches.
    */
   Principal findUser(String domain, String userName)
         throws ServiceNotFoundException,
                ServiceCommunicationException,
                ServiceFaultException, ServiceException;

   Principal findGroup(String domain, String groupName)
         throws ServiceNotFoundException,
                ServiceCommunicationException,
                ServiceFaultException, ServiceException;

}
