package com.vmware.vim.dataservices.ssoauthentication;

import com.vmware.vim.dataservices.ssoauthentication.exception.InvalidUserException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceCommunicationException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceFaultException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceNotFoundException;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vcauthorization.Principal;

/**
 * Encapsulates the creation of the VC-like principals
 * that are needed by the RBAC calls
 */
public interface SsoPrincipalFactory {
   /**
    * Get a VC-style name of this user including the full domain
    * @return A VC-style user name, eg "Administrator@vsphere.local"
    */
   Principal createUserPrincipal(SamlToken samlToken)
         throws InvalidUserException,
                ServiceCommunicationException,
                ServiceFaultException,
                ServiceNotFoundException;

   /**
    * Builds a user principal from a plain user name. Resolving the domain may need SSO, hence the
    * service exceptions.
    */
   Principal createUserPrincipal(String username)
         throws InvalidUserException,
                ServiceCommunicationException,
                ServiceFaultException,
                ServiceNotFoundException;

   /**
    * Builds a group principal from a group name, with the same lookup failures as the user
    * variant.
    */
   Principal createGroupPrincipal(String groupName)
         throws InvalidUserException,
                ServiceCommunicationException,
                ServiceFaultException,
                ServiceNotFoundException;

   /**
    * Needs no lookup, so unlike the other methods it declares no exceptions.
    */
   Principal createSuperUserPrincipal(String serverId);
}
