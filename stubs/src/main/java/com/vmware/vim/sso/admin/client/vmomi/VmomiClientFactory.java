// Stand-in for the sign-in service's admin client library, which no registry serves: creates the
// admin and group check clients. The sign-in service is an outside server that is not rebuilt; these
// clients answer from the stand-in's settings (com.vmware.vim.sso.SsoDirectory), read anew for
// each client.
package com.vmware.vim.sso.admin.client.vmomi;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.SsoDirectory;
import com.vmware.vim.sso.admin.Domain;
import com.vmware.vim.sso.admin.Group;
import com.vmware.vim.sso.admin.GroupChecker;
import com.vmware.vim.sso.admin.IdentitySource;
import com.vmware.vim.sso.admin.IdentitySourceManagement;
import com.vmware.vim.sso.admin.IdentitySources;
import com.vmware.vim.sso.admin.LdapIdentitySource;
import com.vmware.vim.sso.admin.PersonUser;
import com.vmware.vim.sso.admin.PrincipalDiscovery;
import com.vmware.vim.sso.admin.ServerConfigurator;
import com.vmware.vim.sso.admin.SolutionUser;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.client.AdminClientFactory;
import com.vmware.vim.sso.admin.client.ClientConfiguration;
import com.vmware.vim.sso.admin.client.GroupCheckClient;
import com.vmware.vim.sso.admin.client.GroupCheckClientFactory;
import com.vmware.vim.sso.admin.client.InvalidCredentialsException;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the admin and group check clients in this process rather than over the network: both
 * factories ignore the VmomiClientConfiguration they are given, whereas the real library connects
 * to the endpoint it names. Each client keeps the SsoDirectory loaded when it was created. The
 * admin client answers identity sources, principal lookups and trusted certificates from that
 * directory, and the group check client answers parent groups from it.
 */
public final class VmomiClientFactory {
   private VmomiClientFactory() {
   }

   public static AdminClientFactory createAdminClientFactory(VmomiClientConfiguration config) {
      return new AdminClientFactory() {
         @Override
         public AdminClient createAdminClient(ClientConfiguration clientConfig)
               throws InvalidCredentialsException {
            checkToken(clientConfig);
            return new LocalAdminClient(SsoDirectory.load());
         }

         @Override
         public AdminClient createAdminClient() {
            return new LocalAdminClient(SsoDirectory.load());
         }
      };
   }

   public static GroupCheckClientFactory createGroupCheckFactory(VmomiClientConfiguration config) {
      return clientConfig -> {
         checkToken(clientConfig);
         return new LocalGroupCheckClient(SsoDirectory.load());
      };
   }

   /** Only a client that signs in with a token is let in. */
   private static void checkToken(ClientConfiguration config) throws InvalidCredentialsException {
      if (config == null || config.getAuthenticationData() == null
            || config.getAuthenticationData().getToken() == null) {
         throw new InvalidCredentialsException("No token given");
      }
   }

   private static List<Domain> domains(Map<String, String> domains) {
      List<Domain> result = new ArrayList<Domain>();
      for (Map.Entry<String, String> d : domains.entrySet()) {
         result.add(new Domain(d.getKey(), d.getValue()));
      }
      return result;
   }

   private static class LocalAdminClient implements AdminClient, IdentitySourceManagement,
         PrincipalDiscovery, ServerConfigurator {
      private final SsoDirectory _dir;

      LocalAdminClient(SsoDirectory dir) {
         _dir = dir;
      }

      @Override
      public IdentitySourceManagement getIdentitySourceManagement() {
         return this;
      }

      @Override
      public PrincipalDiscovery getPrincipalDiscovery() {
         return this;
      }

      @Override
      public ServerConfigurator getServerConfigurator() {
         return this;
      }

      /** Holds no connection. */
      @Override
      public void dispose() {
      }

      @Override
      public IdentitySources get() {
         IdentitySource localOS = new IdentitySource(
               domains(Collections.singletonMap(_dir.getLocalOsDomain(), null)));
         IdentitySource system = new IdentitySource(domains(
               Collections.singletonMap(_dir.getSystemDomain(), _dir.getSystemDomainAlias())));
         List<LdapIdentitySource> ldaps = new ArrayList<LdapIdentitySource>();
         Map<String, String> ldap = _dir.getDomains("sso.domain.ldap");
         if (ldap != null) {
            ldaps.add(new LdapIdentitySource(domains(ldap)));
         }
         Map<String, String> ad = _dir.getDomains("sso.domain.ad");
         return new IdentitySources(localOS, system, ldaps,
               ad == null ? null : new IdentitySource(domains(ad)));
      }

      @Override
      public PersonUser findPersonUser(PrincipalId id) {
         return _dir.getPassword(id) == null ? null : new PersonUser(id);
      }

      @Override
      public SolutionUser findSolutionUser(String name) {
         return _dir.isSolution(name)
               ? new SolutionUser(new PrincipalId(name, _dir.getSystemDomain())) : null;
      }

      @Override
      public Group findGroup(PrincipalId id) {
         return _dir.isGroup(id) ? new Group(id) : null;
      }

      @Override
      public Set<X509Certificate> getTrustedCertificates() {
         return _dir.getTrustedCertificates();
      }
   }

   private static class LocalGroupCheckClient implements GroupCheckClient, GroupChecker {
      private final SsoDirectory _dir;

      LocalGroupCheckClient(SsoDirectory dir) {
         _dir = dir;
      }

      @Override
      public GroupChecker getGroupChecker() {
         return this;
      }

      /** Holds no connection. */
      @Override
      public void dispose() {
      }

      @Override
      public Set<PrincipalId> findAllParentGroups(PrincipalId id) {
         return _dir.findAllParentGroups(id);
      }
   }
}
