/*
 * Translates between SSO domain names and the domain names VC uses, through two maps keyed by
 * upper-cased names. Both lookups upper-case their input. On a miss they query the identity
 * sources through the admin client and add entries from the local OS, system, LDAP and native AD
 * sources, in that order, before looking again. Entries are only added or overwritten and never
 * removed, so a key shared by two sources ends up with the value from the later source. An unknown
 * domain makes toVcDomain return null, while toSsoDomain throws InvalidUserException.
 */
package com.vmware.vim.dataservices.ssoauthentication.impl;

import com.vmware.vim.dataservices.ssoauthentication.AdminClientWrapper;
import com.vmware.vim.dataservices.ssoauthentication.DomainNameNormalizer;
import com.vmware.vim.dataservices.ssoauthentication.exception.InvalidUserException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceCommunicationException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceFaultException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceNotFoundException;
import com.vmware.vim.sso.admin.Domain;
import com.vmware.vim.sso.admin.IdentitySource;
import com.vmware.vim.sso.admin.IdentitySources;
import com.vmware.vim.sso.admin.LdapIdentitySource;
import com.vmware.vim.sso.admin.exception.ServiceException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DomainNameNormalizerImpl implements DomainNameNormalizer {
   /**
    * Keys are upper-cased SSO names or aliases. Values are the upper-cased alias, or an empty
    * string for local OS domains.
    */
   private Map<String,String> _ssoToVcDomainMap = new ConcurrentHashMap<String,String>();
   /**
    * Keys are upper-cased aliases or names. Values are the SSO domain name exactly as the identity
    * source reports it.
    */
   private Map<String,String> _vcToSsoDomainMap = new ConcurrentHashMap<String,String>();
   private AdminClientWrapper _adminClientWrapper;
   private static final Log _log = LogFactory.getLog(DomainNameNormalizerImpl.class);

   public void setAdminClientWrapper(final AdminClientWrapper adminClientWrapper) {
      this._adminClientWrapper = adminClientWrapper;
   }

   @Override
   public String toVcDomain(String ssoDomain)
         throws InvalidUserException, ServiceNotFoundException, ServiceCommunicationException,
         ServiceFaultException {
      // A null domain throws NullPointerException here.
      ssoDomain = ssoDomain.toUpperCase();
      String vcDomain = this._ssoToVcDomainMap.get(ssoDomain);
      if (vcDomain == null) {
         // Each miss queries the identity sources again, so repeated lookups of an unknown domain
         // each make a remote call.
         populateDomainMap();
      }
      vcDomain = this._ssoToVcDomainMap.get(ssoDomain);
      // The error is only logged and the caller receives null.
      if (vcDomain == null) {
         _log.error("SSO Domain does not exist: " + ssoDomain);
      }
      return vcDomain;
   }

   @Override
   public String toSsoDomain(String vcDomain)
         throws InvalidUserException, ServiceNotFoundException, ServiceCommunicationException,
         ServiceFaultException {
      vcDomain = vcDomain.toUpperCase();
      String ssoDomain = this._vcToSsoDomainMap.get(vcDomain);
      if (ssoDomain == null) {
         populateDomainMap();
      }
      ssoDomain = this._vcToSsoDomainMap.get(vcDomain);
      if (ssoDomain == null) {
         _log.error("VC Domain does not exist: " + vcDomain);
         // Unlike toVcDomain, an unknown domain is thrown as an invalid user.
         throw new InvalidUserException("Domain does not exist: " + vcDomain);
      }
      return ssoDomain;
   }

   private void populateDomainMap() throws ServiceNotFoundException,
         ServiceCommunicationException,
         ServiceFaultException{
      _log.info("Populating Domain Map from IdentitySources");
      IdentitySources identitySources;
      try {
         identitySources = _adminClientWrapper.getIdentitySources();
         if (identitySources == null) {
            _log.error("IdentitySources not available");
            // NullPointerException is not a ServiceException, so it passes through the catch below
            // to the caller.
            throw new NullPointerException("IdentitySources not available");
         }
      } catch (ServiceException e) {
         _log.error("Exception calling getIdentitySources", e);
         // Service errors are wrapped as ServiceFaultException before reaching the caller.
         throw new ServiceFaultException(e);
      }
      final IdentitySource localIdSrc = identitySources.getLocalOS();
      if ( localIdSrc != null) {
         for (final Domain adom : localIdSrc.getDomains()) {
            final String localDomainName = adom.getName();
            if ( localDomainName != null) {
               _log.info("LocalDomain: " + localDomainName);
               // Add mappings for LocalOSDomain if VC doesn't send out domain.
               this._ssoToVcDomainMap.put(localDomainName.toUpperCase(), "");
               // Example: the local domain "host1" gives HOST1 to "" and "" to "" on the SSO side,
               // and HOST1 to host1 and "" to host1 on the VC side. An empty VC domain therefore
               // resolves to the local domain. With several local domains, the last one wins the
               // "" key.
               this._ssoToVcDomainMap.put("", "");
               this._vcToSsoDomainMap.put(localDomainName.toUpperCase(), localDomainName);
               this._vcToSsoDomainMap.put("", localDomainName);
            }
         }
      } else {
         if (_log.isWarnEnabled()) {
            _log.warn("No LocalOS IdentitySource found!");
         }
      }

      final IdentitySource systemIdSrc = identitySources.getSystem();
      if ( systemIdSrc != null) {
         for (final Domain adom : systemIdSrc.getDomains()) {
            final String systemDomainName = adom.getName();
            if ( systemDomainName != null) {
               String domainAlias =  systemDomainName;
               if (adom.getAlias() != null) {
                  // A system domain with no alias uses its own name as the alias.
                  domainAlias = adom.getAlias();
               }
               _log.info("SystemDomain: " + systemDomainName + " Alias : " + domainAlias );
               // Example: the name "corp.example" with the alias "Corp" gives CORP.EXAMPLE to CORP
               // and CORP to CORP for SSO, and CORP and CORP.EXAMPLE both to corp.example for VC.
               this._ssoToVcDomainMap.put(systemDomainName.toUpperCase(), domainAlias.toUpperCase());
               this._ssoToVcDomainMap.put(domainAlias.toUpperCase(), domainAlias.toUpperCase());
               this._vcToSsoDomainMap.put(domainAlias.toUpperCase(), systemDomainName);
               this._vcToSsoDomainMap.put(systemDomainName.toUpperCase(), systemDomainName);
            }
         }
      } else {
         if (_log.isWarnEnabled()) {
            _log.warn("No System IdentitySource found!");
         }
      }

      if (identitySources.getLdaps() != null) {
         for (final LdapIdentitySource ldapsIdSrc : identitySources.getLdaps()) {
            for (final Domain adom : ldapsIdSrc.getDomains()) {
               // LDAP and AD domain names are not null-checked as system names are, so a null name
               // throws NullPointerException at toUpperCase.
               final String domainName = adom.getName();
               String domainAlias = adom.getAlias();
               if ( domainAlias == null) {
                  domainAlias = domainName;
               }
               _log.info("LDAPS Domain: " + domainName + " Alias : " + domainAlias);
               this._ssoToVcDomainMap.put(domainName.toUpperCase(), domainAlias.toUpperCase());
               this._ssoToVcDomainMap.put(domainAlias.toUpperCase(), domainAlias.toUpperCase());
               this._vcToSsoDomainMap.put(domainAlias.toUpperCase(), domainName);
               this._vcToSsoDomainMap.put(domainName.toUpperCase(), domainName);
            }
         }
      } else {
         _log.info("No Ldaps IdentitySources found.");
      }

      if (identitySources.getNativeAD() != null) {
         // Native AD is a single source, so its domains are read directly and no loop over sources
         // is needed.
         for (final Domain adom : identitySources.getNativeAD().getDomains()) {
            final String domainName = adom.getName();
            String domainAlias = adom.getAlias();
            if ( domainAlias == null) {
               domainAlias = domainName;
            }
            _log.info("AD Domain: " + domainName + " Alias : " + domainAlias);
            this._ssoToVcDomainMap.put(domainName.toUpperCase(), domainAlias.toUpperCase());
            this._ssoToVcDomainMap.put(domainAlias.toUpperCase(), domainAlias.toUpperCase());
            this._vcToSsoDomainMap.put(domainAlias.toUpperCase(), domainName);
            this._vcToSsoDomainMap.put(domainName.toUpperCase(), domainName);
         }
      } else {
         _log.info("No Native AD IdentitySources found.");
      }
      _log.info("Completed Populating Domain Map from IdentitySources");
   }
}
