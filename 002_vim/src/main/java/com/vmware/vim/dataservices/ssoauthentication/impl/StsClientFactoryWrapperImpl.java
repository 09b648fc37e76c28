/*
 * Lazily builds one SecurityTokenService client and returns the same instance to every caller.
 * Creation reads the STS URL and trust anchor from the ServiceLocator, and adds a holder-of-key
 * configuration when solution info is set. It also registers a listener so later trusted-root
 * updates from the certificate provider reach the config the client was created from. The
 * collaborators come through setters.
 */
package com.vmware.vim.dataservices.ssoauthentication.impl;

import com.vmware.vim.dataservices.ssoauthentication.CertificateConsumer;
import com.vmware.vim.dataservices.ssoauthentication.CertificateProvider;
import com.vmware.vim.dataservices.ssoauthentication.ServiceLocator;
import com.vmware.vim.dataservices.ssoauthentication.SolutionInfo;
import com.vmware.vim.dataservices.ssoauthentication.StsClientFactoryWrapper;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceCommunicationException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceFaultException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceNotFoundException;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;

import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;

public class StsClientFactoryWrapperImpl implements StsClientFactoryWrapper {
   private ServiceLocator _locator;
   private CertificateProvider _certProvider;
   private SolutionInfo _solutionInfo;
   private ExecutorService _exe;
   private final Object _stsLock = new Object();
   private volatile SecurityTokenService _sts;
   private SecurityTokenServiceConfig _stsConfig;

   public void setServiceLocator(ServiceLocator locator) {
      _locator = locator;
   }

   public void setCertificateProvider(CertificateProvider certProvider) {
      _certProvider = certProvider;
   }

   public void setSolutionInfo(SolutionInfo solutionInfo) {
      _solutionInfo = solutionInfo;
   }

   public void setExectuor(ExecutorService exe) {
      _exe = exe;
   }
   
   private SecurityTokenService createSts() throws ServiceNotFoundException, ServiceCommunicationException, ServiceFaultException {
      final X509Certificate sslTrustAnchor = _locator.getStsEndpoint().sslTrustAnchor;
      X509Certificate[] sslTrustedCerts = null;
      // Without a trust anchor, the connection config gets null for its SSL trusted certificates.
      if (sslTrustAnchor != null) {
         sslTrustedCerts = new X509Certificate[] { sslTrustAnchor };
      }
      SecurityTokenServiceConfig.ConnectionConfig stsConnConfig = new SecurityTokenServiceConfig.ConnectionConfig(_locator.getStsEndpoint().url, sslTrustedCerts, null);
      SecurityTokenServiceConfig.HolderOfKeyConfig hokConfig = null;
      // Without SolutionInfo, no holder-of-key configuration is passed.
      if (_solutionInfo != null) {
         hokConfig = new SecurityTokenServiceConfig.HolderOfKeyConfig(_solutionInfo.getPrivateKey(), _solutionInfo.getCertificate(), null);
      }
      X509Certificate[] trustedCerts = _certProvider.getTrustedRootCertificates(false);
      _stsConfig = new SecurityTokenServiceConfig(stsConnConfig, trustedCerts, _exe, hokConfig);
      // The consumer writes into _stsConfig, the object the client was created from, so new
      // trusted roots are set there without building a new client.
      _certProvider.registerCertificateConsumer(new CertificateConsumer() {
         @Override
         public void updateCertificate(X509Certificate[] certs) {
            _stsConfig.setTrustedRootCertificates(certs);
         }
      });
      return DefaultSecurityTokenServiceFactory.getSecurityTokenService(_stsConfig);
   }

   @Override
   public SecurityTokenService getStsClient() throws ServiceNotFoundException, ServiceCommunicationException, ServiceFaultException {
      // The volatile field is read once into a local, so the common path costs one read. The
      // second read under _stsLock stops concurrent first callers from each building a client. If
      // createSts throws, _sts stays null and the next call tries again.
      SecurityTokenService sts = _sts;
      if (sts == null) {
         synchronized (_stsLock) {
            sts = _sts;
            if (sts == null) {
               _sts = sts = createSts();
            }
         }
      }
      return sts;
   }
}
