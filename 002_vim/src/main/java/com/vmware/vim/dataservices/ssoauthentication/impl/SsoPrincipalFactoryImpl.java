/*
 * Builds authorization principals from SSO identities. It translates between SSO principal ids,
 * which hold a name and an SSO domain, and VC-style "domain\name" strings. Incoming strings are
 * parsed, their domain is mapped to SSO form, and their name is checked and canonicalized through
 * the admin client. The group-check client supplies a user's groups. Outgoing names map the SSO
 * domain back to VC form through the same DomainNameNormalizer.
 */
package com.vmware.vim.dataservices.ssoauthentication.impl;

import com.vmware.vim.dataservices.ssoauthentication.AdminClientWrapper;
import com.vmware.vim.dataservices.ssoauthentication.DomainNameNormalizer;
import com.vmware.vim.dataservices.ssoauthentication.GroupCheckClientWrapper;
import com.vmware.vim.dataservices.ssoauthentication.SsoPrincipalFactory;
import com.vmware.vim.dataservices.ssoauthentication.exception.InvalidUserException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceCommunicationException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceFaultException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceNotFoundException;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.admin.exception.ServiceException;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vcauthorization.Principal;
import com.vmware.vim.vcauthorization.impl.SimplePrincipal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SsoPrincipalFactoryImpl implements SsoPrincipalFactory {
   private AdminClientWrapper _adminClientWrapper;
   private GroupCheckClientWrapper _groupCheckClientWrapper;
   private DomainNameNormalizer _domainNameNormalizer;

   public void setGroupCheckClientWrapper(
         GroupCheckClientWrapper groupCheckClientWrapper) {
      this._groupCheckClientWrapper = groupCheckClientWrapper;
   }

   public void setDomainNameNormalizer(DomainNameNormalizer domainNameNormalizer) {
      this._domainNameNormalizer = domainNameNormalizer;
   }

   public void setAdminClientWrapper(AdminClientWrapper adminClientWrapper) {
      this._adminClientWrapper = adminClientWrapper;
   }

   @Override
   public Principal createUserPrincipal(SamlToken token) throws InvalidUserException,
         ServiceNotFoundException, ServiceCommunicationException,
         ServiceFaultException {
      // Subject and groups are taken from the token as issued, with no admin lookup; only their
      // domains are translated.
      return createUserPrincipal(token.getSubject(), token.getGroupList());
   }

   @Override
   public Principal createUserPrincipal(String userName)
         throws InvalidUserException,
         ServiceNotFoundException,
         ServiceCommunicationException, ServiceFaultException {
      // The user is resolved first, so an unknown user fails before any group query.
      PrincipalId principal = principalIdFromName(userName, false);
      Set<PrincipalId> groups;
      try {
         groups = _groupCheckClientWrapper.findAllGroups(principal);
      } catch (ServiceException e) {
         throw new InvalidUserException(e);
      }
      return createUserPrincipal(principal, new ArrayList<>(groups));
   }

   /**
    * Example: for name "n1" in domain "d1", if toVcDomain returns "D" the result is "D\n1". If it
    * returns "" the result is "n1". If it returns null, a user is rejected while a group becomes
    * "d1\n1". The format writes one literal backslash.
    */
   private String nameFromPrincipalId(PrincipalId principal, boolean isGroup)
         throws InvalidUserException,
         ServiceNotFoundException, ServiceCommunicationException,
               ServiceFaultException {
      String name = principal.getName();
      String domain = principal.getDomain();
      String normalizedDomain = _domainNameNormalizer.toVcDomain(domain);
      String normalizedName = name;

      // Normalized domain will be null if the domain is not known to VC.
      // Users are rejected in that case; groups keep their SSO domain.
      if (normalizedDomain == null) {
         if (!isGroup) {
            throw new InvalidUserException("Domain does not exist: " + domain);
         }
         normalizedDomain = domain;
      } else if (normalizedDomain.isEmpty()) {
         return normalizedName;
      }

      return String.format("%1$s\\%2$s", normalizedDomain, normalizedName);
   }

   private PrincipalId principalIdFromName(String name, boolean isGroup)
         throws InvalidUserException,
         ServiceNotFoundException, ServiceCommunicationException,
         ServiceFaultException {
      // The regex matches one literal backslash. "n1" gives one part and the default domain from
      // toSsoDomain(""), "D\n1" gives two parts, and "a\b\c" gives three and is rejected.
      final String[] parts = name.split("\\\\");
      final String normalizedDomain;
      final String normalizedName;
      if (parts.length == 1) {
         normalizedDomain = _domainNameNormalizer.toSsoDomain("");
         normalizedName = normalizeName(normalizedDomain, parts[0], isGroup);
      } else if (parts.length == 2) {
         normalizedDomain = _domainNameNormalizer.toSsoDomain(parts[0]);
         normalizedName = normalizeName(normalizedDomain, parts[1], isGroup);
      } else {
         throw new InvalidUserException("User or group cannot be parsed: " + name);
      }
      // The stored name is the one the admin lookup returned, not the caller's text.
      return new PrincipalId(normalizedName, normalizedDomain);
   }

   private Principal createUserPrincipal(
         PrincipalId subject, List<PrincipalId> groupList) throws InvalidUserException,
         ServiceNotFoundException, ServiceCommunicationException,
         ServiceFaultException {
      Set<Principal> groups = new HashSet<>();
      // Groups whose domain is unknown to VC keep their SSO domain. Only the subject can raise
      // InvalidUserException for an unknown domain.
      for (PrincipalId groupId : groupList) {
         Principal group = new SimplePrincipal(this.nameFromPrincipalId(groupId, true),
               true);
         groups.add(group);
      }
      return new SimplePrincipal(nameFromPrincipalId(subject, false), false, groups);
   }

   private Principal createGroupPrincipal(
         PrincipalId subject) throws InvalidUserException,
         ServiceNotFoundException, ServiceCommunicationException,
         ServiceFaultException {
      return new SimplePrincipal(this.nameFromPrincipalId(subject, true), true);
   }

   /**
    * Looks the principal up in the given SSO domain and returns the name from the id the admin
    * service gives back. An admin ServiceException and a null result both become
    * InvalidUserException.
    */
   private String normalizeName(String domain, String name, boolean isGroup)
         throws ServiceNotFoundException,
         ServiceCommunicationException, ServiceFaultException, InvalidUserException {
      com.vmware.vim.sso.admin.Principal principal;
      try {
         if (isGroup) {
            principal = _adminClientWrapper.findGroup(domain, name);
         } else {
            principal = _adminClientWrapper.findUser(domain, name);
         }
      } catch (ServiceException e) {
         throw new InvalidUserException(e);
      }
      if (principal == null) {
         throw new InvalidUserException("User or group could not be found: " + name);
      }
      return principal.getId().getName();
   }

   @Override
   public Principal createGroupPrincipal(String groupName) throws InvalidUserException,
         ServiceCommunicationException, ServiceFaultException,
         ServiceNotFoundException {
      PrincipalId principal = principalIdFromName(groupName, true);
      return createGroupPrincipal(principal);
   }

   @Override
   public Principal createSuperUserPrincipal(String username) {
      return new SimplePrincipal(username, false);
   }
}
