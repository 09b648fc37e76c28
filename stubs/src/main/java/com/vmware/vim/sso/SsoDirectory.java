// Stand-in for the sign-in service (an outside server that is not rebuilt): what it knows, read
// from settings. The stand-in clients in com.vmware.vim.sso.client and
// com.vmware.vim.sso.admin.client.vmomi answer from it.
package com.vmware.vim.sso;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The users, solution users, groups, domains and trusted certificates of the stand-in sign-in
 * service. They are read from the properties file named by the system property "sso.config" (when
 * set), then from the system properties whose names start with "sso.", which win. Keys:
 * <pre>
 * sso.user.NAME@DOMAIN = password          a person user and its password
 * sso.solution.NAME = certificate file     a solution user of the system domain and its certificate
 * sso.group.NAME@DOMAIN = member, ...      a group and its members (users or groups, NAME@DOMAIN)
 * sso.domain.system = NAME                 the system domain (default "system.local")
 * sso.domain.system.alias = ALIAS          its alias (default none)
 * sso.domain.localos = NAME                the local OS domain (default "localos")
 * sso.domain.ldap = NAME[:ALIAS], ...      the domains of the LDAP identity sources (default none)
 * sso.domain.ad = NAME[:ALIAS], ...        the native AD domains (default: no AD identity source)
 * sso.trustedCertificates = file, ...      the certificates the service trusts (PEM or DER)
 * </pre>
 * A principal written without "@DOMAIN" belongs to the system domain.
 */
public final class SsoDirectory {
   private static final String USER = "sso.user.";
   private static final String SOLUTION = "sso.solution.";
   private static final String GROUP = "sso.group.";

   private final Properties _props;

   private SsoDirectory(Properties props) {
      _props = props;
   }

   public static SsoDirectory load() {
      Properties props = new Properties();
      String file = System.getProperty("sso.config");
      if (file != null) {
         try (InputStream in = new FileInputStream(file)) {
            props.load(in);
         } catch (IOException e) {
            throw new UncheckedIOException("Cannot read SSO settings " + file, e);
         }
      }
      for (String name : System.getProperties().stringPropertyNames()) {
         if (name.startsWith("sso.")) {
            props.setProperty(name, System.getProperty(name));
         }
      }
      return new SsoDirectory(props);
   }

   public String getSystemDomain() {
      return _props.getProperty("sso.domain.system", "system.local").trim();
   }

   public String getSystemDomainAlias() {
      String alias = _props.getProperty("sso.domain.system.alias");
      return alias == null ? null : alias.trim();
   }

   public String getLocalOsDomain() {
      return _props.getProperty("sso.domain.localos", "localos").trim();
   }

   /**
    * The domains listed under key "sso.domain.ldap" or "sso.domain.ad", mapped to their aliases
    * (null when none is given); null when the key is not set.
    */
   public Map<String, String> getDomains(String key) {
      String value = _props.getProperty(key);
      if (value == null) {
         return null;
      }
      Map<String, String> domains = new LinkedHashMap<String, String>();
      for (String item : split(value)) {
         int colon = item.indexOf(':');
         if (colon < 0) {
            domains.put(item, null);
         } else {
            domains.put(item.substring(0, colon).trim(), item.substring(colon + 1).trim());
         }
      }
      return domains;
   }

   /** Parses "NAME@DOMAIN", or "NAME" of the system domain. */
   public PrincipalId parse(String principal) {
      int at = principal.lastIndexOf('@');
      if (at < 0) {
         return new PrincipalId(principal.trim(), getSystemDomain());
      }
      return new PrincipalId(principal.substring(0, at).trim(), principal.substring(at + 1).trim());
   }

   /** The password of a person user, or null if there is no such user. */
   public String getPassword(PrincipalId user) {
      return _props.getProperty(USER + user);
   }

   public boolean isGroup(PrincipalId group) {
      return _props.getProperty(GROUP + group) != null;
   }

   public boolean isSolution(String name) {
      return _props.getProperty(SOLUTION + name) != null;
   }

   /** The solution user whose certificate is the given one, or null. */
   public String findSolution(X509Certificate cert) {
      for (String key : _props.stringPropertyNames()) {
         if (key.startsWith(SOLUTION)
               && readCertificates(_props.getProperty(key)).contains(cert)) {
            return key.substring(SOLUTION.length());
         }
      }
      return null;
   }

   /** Every group the principal belongs to, directly or through other groups. */
   public Set<PrincipalId> findAllParentGroups(PrincipalId id) {
      Set<PrincipalId> groups = new LinkedHashSet<PrincipalId>();
      Deque<PrincipalId> todo = new ArrayDeque<PrincipalId>();
      todo.add(id);
      while (!todo.isEmpty()) {
         PrincipalId member = todo.remove();
         for (String key : _props.stringPropertyNames()) {
            if (!key.startsWith(GROUP)) {
               continue;
            }
            PrincipalId group = parse(key.substring(GROUP.length()));
            if (groups.contains(group)) {
               continue;
            }
            for (String m : split(_props.getProperty(key))) {
               if (parse(m).equals(member)) {
                  groups.add(group);
                  todo.add(group);
                  break;
               }
            }
         }
      }
      return groups;
   }

   public Set<X509Certificate> getTrustedCertificates() {
      return readCertificates(_props.getProperty("sso.trustedCertificates", ""));
   }

   private static Set<X509Certificate> readCertificates(String files) {
      Set<X509Certificate> certs = new LinkedHashSet<X509Certificate>();
      for (String file : split(files)) {
         try (InputStream in = new FileInputStream(file)) {
            for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
               certs.add((X509Certificate) c);
            }
         } catch (IOException e) {
            throw new UncheckedIOException("Cannot read certificate file " + file, e);
         } catch (CertificateException e) {
            throw new IllegalStateException("Cannot read certificate file " + file, e);
         }
      }
      return certs;
   }

   private static List<String> split(String list) {
      List<String> items = new ArrayList<String>();
      for (String item : list.split(",")) {
         if (!item.trim().isEmpty()) {
            items.add(item.trim());
         }
      }
      return items;
   }
}
