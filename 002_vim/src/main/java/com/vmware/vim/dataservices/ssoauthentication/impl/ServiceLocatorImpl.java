/*
 * Finds the STS, SSO admin and group-check endpoints through a lookup service and caches them for
 * later calls. Each public getter checks its own volatile field. When that field is empty, the
 * getter calls populateUrls under _uriLock, which queries the lookup service once and sets all
 * three fields together. A service that is not registered leaves its field null, so each call to
 * its getter queries the lookup service again and then throws ServiceNotFoundException. Endpoint
 * trust anchors arrive Base64 encoded and are parsed into X509Certificate objects.
 */
package com.vmware.vim.dataservices.ssoauthentication.impl;

import com.vmware.vim.binding.lookup.LookupService;
import com.vmware.vim.binding.lookup.SearchCriteria;
import com.vmware.vim.binding.lookup.Service;
import com.vmware.vim.binding.lookup.ServiceContent;
import com.vmware.vim.binding.lookup.ServiceEndpoint;
import com.vmware.vim.binding.lookup.ServiceInstance;
import com.vmware.vim.binding.lookup.fault.ServiceFault;
import com.vmware.vim.binding.lookup.version.version1;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.dataservices.ssoauthentication.ServiceLocator;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceNotFoundException;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceLocatorImpl implements ServiceLocator {
   private static final Log _log = LogFactory.getLog(ServiceLocatorImpl.class);

   private static final VmodlTypeMap TYPE_MAP = VmodlTypeMap.Factory.getTypeMap();
   /**
    * Points to the lookup service's root object. The static block sets its type to the WSDL name
    * of ServiceInstance and its value to "ServiceInstance".
    */
   private static final ManagedObjectReference LSSVC_INSTANCE =
         new ManagedObjectReference();
   private static final URI SSO_ADMIN_SERVICE_TYPE;
   private static final URI SSO_STS_SERVICE_TYPE;
   private static final URI SSO_GROUPCHECK_SERVICE_TYPE;

   private final URI _lookupServiceURI;

   public ServiceLocatorImpl(URI lookupServiceURI) {
      _lookupServiceURI = lookupServiceURI;
   }

   private final Object _uriLock = new Object();
   private volatile StsEndpoint _stsEndpoint;
   private volatile SsoEndpoint _ssoAdminEndpoint;
   private volatile SsoEndpoint _groupCheckEndpoint;

   static {
      LSSVC_INSTANCE.setType(TYPE_MAP.getVmodlType(ServiceInstance.class).getWsdlName());
      LSSVC_INSTANCE.setValue("ServiceInstance");
      // A static initializer cannot throw checked exceptions, so URISyntaxException from these
      // fixed literals is wrapped in IllegalStateException, which fails class loading.
      try {
         SSO_ADMIN_SERVICE_TYPE = new URI("urn:sso:admin");
      } catch (URISyntaxException e) {
         throw new IllegalStateException(e);
      }
      try {
         SSO_STS_SERVICE_TYPE = new URI("urn:sso:sts");
      } catch (URISyntaxException e) {
         throw new IllegalStateException(e);
      }
      try {
         SSO_GROUPCHECK_SERVICE_TYPE = new URI("urn:sso:groupcheck");
      } catch (URISyntaxException e) {
         throw new IllegalStateException(e);
      }
   }

   private void populateUrls() throws ServiceNotFoundException {
      // A fresh lookup client is built on every population and shut down in the finally block, so
      // no lookup connection outlives the call.
      HttpConfiguration httpConfig = HttpConfiguration.Factory.newInstance();
      httpConfig.setThumbprintVerifier(ThumbprintVerifier.Factory.createAllowFirstThumbprintVerifier());
      Client lsClient = Client.Factory.createClient(_lookupServiceURI,
            version1.class, null, httpConfig);

      try {
         // The stubs are chained: the root ServiceInstance yields the service content, and its
         // lookup service reference yields the LookupService stub used for all three searches.
         ServiceInstance lsSI = lsClient.createStub(ServiceInstance.class,
               LSSVC_INSTANCE);
         ServiceContent lsSIC = lsSI.retrieveServiceContent();
         LookupService ls = lsClient.createStub(LookupService.class,
               lsSIC.getLookupService());

         // All three searches are limited to the site the lookup service reports for itself.
         final String viSite = ls.getViSite();
         
         SsoEndpoint stsEndpoint = 
               fetchServiceEndpoint(ls, viSite, SSO_STS_SERVICE_TYPE);
         StsEndpoint sts = null;
         // Only the STS endpoint is converted to a URL-based StsEndpoint; toURL may throw
         // MalformedURLException, which is reported below as ServiceNotFoundException.
         if (stsEndpoint != null) {
            sts = new StsEndpoint();
            sts.url = stsEndpoint.uri.toURL();
            sts.sslTrustAnchor = stsEndpoint.sslTrustAnchor;
         }
         // Each field is overwritten with the new result, null included, so a refresh started by
         // one getter also replaces the other two endpoints.
         _stsEndpoint = sts;
         
         _ssoAdminEndpoint = 
               fetchServiceEndpoint(ls, viSite, SSO_ADMIN_SERVICE_TYPE);
         
         _groupCheckEndpoint = 
               fetchServiceEndpoint(ls, viSite, SSO_GROUPCHECK_SERVICE_TYPE);

         if (_log.isInfoEnabled()) {
            _log.info("Security Token Service URL is " + (_stsEndpoint == null ? null : _stsEndpoint.url));
            _log.info("SSO Admin URL is " + (_ssoAdminEndpoint == null ? null : _ssoAdminEndpoint.uri));
            _log.info("Group check URL is " + (_groupCheckEndpoint == null ? null : _groupCheckEndpoint.uri));
         }
      } catch (MalformedURLException e) {
         throw new ServiceNotFoundException("Got malformed URL from lookup service", e);
      } catch (ServiceFault e) {
         throw new ServiceNotFoundException("Got error from lookup service", e);
      } catch (RuntimeException e) {
         // Runtime failures from the stubs and searches are reported as ServiceNotFoundException.
         throw new ServiceNotFoundException("Error talking to lookup service", e);
      } finally {
         lsClient.shutdown();
      }
   }


   /**
    * Returns the first endpoint of the first matching service. It returns null when the search
    * finds no service or that service has no endpoints; later services and endpoints are ignored.
    */
   private SsoEndpoint fetchServiceEndpoint(LookupService ls, String viSite, URI serviceType)
         throws ServiceFault {

      SearchCriteria criteria = new SearchCriteria();
      criteria.setViSite(viSite);
      criteria.setServiceType(serviceType);
      Service[] services = ls.find(criteria);
      if (services != null && services.length > 0) {
         ServiceEndpoint[] endpoints = services[0].getEndpoints();
         if (endpoints != null && endpoints.length > 0) {
            SsoEndpoint endpoint = new SsoEndpoint();
            endpoint.uri = endpoints[0].getUrl();
            endpoint.sslTrustAnchor = parseSslCert(endpoints[0].getSslTrustAnchor());
            return endpoint;
         }
      }
      return null;
   }

   /**
    * Returns null, after logging any listed exception, when decoding yields no bytes or parsing
    * fails. An unreadable anchor therefore gives an endpoint with no trust anchor rather than a
    * failure.
    */
   private X509Certificate parseSslCert(String cert) {
      InputStream certBytes = null;
      try {
         certBytes = new ByteArrayInputStream(Base64.decodeBase64(cert.getBytes("UTF-8")));
         CertificateFactory cf = CertificateFactory.getInstance("X.509");
         if (certBytes.available() > 0) {
            return (X509Certificate) cf.generateCertificate(certBytes);
         }
      } catch (CertificateException e) {
         if (_log.isErrorEnabled()) {
            _log.error("Error parsing certificate", e);
         }
      } catch (UnsupportedEncodingException e) {
         if (_log.isErrorEnabled()) {
            _log.error("Error parsing certificate", e);
         }
      } catch (IOException e) {
         if (_log.isErrorEnabled()) {
            _log.error("Error parsing certificate", e);
         }
      }
      return null;
   }


   @Override
   public StsEndpoint getStsEndpoint() throws ServiceNotFoundException {
      // The unlocked check skips locking once the endpoint is cached. The check inside the lock
      // avoids a second query when another thread filled the field meanwhile.
      if (_stsEndpoint == null) {
         synchronized (_uriLock) {
            if (_stsEndpoint == null) {
               populateUrls();
            }
            // A null here, after population, means no STS is registered for the site; this also
            // throws when another thread's population found none.
            if (_stsEndpoint == null) {
               throw new ServiceNotFoundException("No STS service registered in Lookup Service");
            }
         }
      }
      return _stsEndpoint;
   }

   @Override
   public SsoEndpoint getSsoAdminEndpoint() throws ServiceNotFoundException {
      if (_ssoAdminEndpoint == null) {
         synchronized (_uriLock) {
            if (_ssoAdminEndpoint == null) {
               populateUrls();
            }
            if (_ssoAdminEndpoint == null) {
               throw new ServiceNotFoundException("No SSO Admin service registered in Lookup Service");
            }
         }
      }
      return _ssoAdminEndpoint;
   }

   @Override
   public SsoEndpoint getGroupCheckEndpoint() throws ServiceNotFoundException {
      if (_groupCheckEndpoint == null) {
         synchronized (_uriLock) {
            if (_groupCheckEndpoint == null) {
               populateUrls();
            }
            if (_groupCheckEndpoint == null) {
               throw new ServiceNotFoundException("No Group Check service registered in Lookup Service");
            }
         }
      }
      return _groupCheckEndpoint;
   }

}
