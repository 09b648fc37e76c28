// Stand-in for the lookup service, which is not rebuilt: answers from settings (system
// properties). The site is lookup.site ("local" by default). A service type such as urn:sso:sts
// is found at the URL lookup.<last part of the type>.url (lookup.sts.url, lookup.admin.url,
// lookup.groupcheck.url), with the certificate in the file lookup.certificate (PEM or DER) as its
// trust anchor; a type with no URL set is not found.
package com.vmware.vim.binding.impl.lookup;

import com.vmware.vim.binding.lookup.LookupService;
import com.vmware.vim.binding.lookup.SearchCriteria;
import com.vmware.vim.binding.lookup.Service;
import com.vmware.vim.binding.lookup.ServiceEndpoint;
import com.vmware.vim.binding.lookup.fault.ServiceFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.impl.ClientImpl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.util.Base64;

public class LookupService_Impl implements LookupService {
   public LookupService_Impl(ClientImpl client, ManagedObjectReference ref) {
   }

   @Override
   public String getViSite() {
      return System.getProperty("lookup.site", "local");
   }

   @Override
   public Service[] find(SearchCriteria criteria) throws ServiceFault {
      String type = criteria.getServiceType().toString();
      String url = System.getProperty("lookup." + type.substring(type.lastIndexOf(':') + 1) + ".url");
      if (!getViSite().equals(criteria.getViSite()) || url == null) {
         return new Service[0];
      }
      ServiceEndpoint endpoint = new ServiceEndpoint();
      endpoint.setUrl(URI.create(url));
      endpoint.setSslTrustAnchor(trustAnchor());
      Service service = new Service();
      service.setEndpoints(new ServiceEndpoint[] { endpoint });
      return new Service[] { service };
   }

   private static String trustAnchor() throws ServiceFault {
      String file = System.getProperty("lookup.certificate");
      if (file == null) {
         return "";
      }
      try (InputStream in = new FileInputStream(file)) {
         byte[] der = CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded();
         return Base64.getEncoder().encodeToString(der);
      } catch (IOException | GeneralSecurityException e) {
         throw new ServiceFault("Cannot read the certificate " + file, e);
      }
   }
}
