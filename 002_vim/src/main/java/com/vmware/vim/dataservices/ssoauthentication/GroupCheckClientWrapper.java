/*
 * Finds all groups for a given principal and returns them as a set of PrincipalIds. Failures
 * surface as the SSO ServiceException or as this package's not-found, communication and fault
 * exceptions.
 */
package com.vmware.vim.dataservices.ssoauthentication;

import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceCommunicationException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceFaultException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceNotFoundException;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.admin.exception.ServiceException;

import java.util.Set;

/**
 * Communications with this client must be synchronized by caller
 */
public interface GroupCheckClientWrapper {
   Set<PrincipalId> findAllGroups(PrincipalId principal)
         throws ServiceException,
                ServiceCommunicationException,
                ServiceNotFoundException,
                ServiceFaultException;
}
