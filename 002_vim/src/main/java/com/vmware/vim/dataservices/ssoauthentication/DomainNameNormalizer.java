/*
 * Converts domain names in both directions between an SSO form and a VC form. Names that cannot be
 * mapped fail with InvalidUserException, and service failures surface as not-found, communication
 * or fault exceptions.
 */
package com.vmware.vim.dataservices.ssoauthentication;

import com.vmware.vim.dataservices.ssoauthentication.exception.InvalidUserException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceCommunicationException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceFaultException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceNotFoundException;

public interface DomainNameNormalizer {
   String toVcDomain(String ssoDomain)
      throws InvalidUserException,
             ServiceNotFoundException,
             ServiceCommunicationException,
             ServiceFaultException;

   /**
    * Converts the opposite way from toVcDomain.
    */
   String toSsoDomain(String vcDomain)
      throws InvalidUserException,
             ServiceNotFoundException,
             ServiceCommunicationException,
             ServiceFaultException;
}
