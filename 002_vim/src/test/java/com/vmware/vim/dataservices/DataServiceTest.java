/*
 * Runs the whole service end to end against a loopback HTTP server that plays the management
 * server's inventory feed and service directory, a peer's login servlet, and the sign-in service's
 * feed. start builds a key store and a database through the command-line programs, sets the
 * generated settings as system properties, boots the Spring context, and waits until the feed's
 * permissions are loaded. All tests then share that one running service. They run in name order,
 * because later ones rely on earlier state, and v99 shuts everything down.
 */
package com.vmware.vim.dataservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vim.ServiceDirectory.ServiceEndpoint;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.version.version7;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.dataservices.ssoauthentication.CertificateProvider;
import com.vmware.vim.dataservices.ssoauthentication.SsoPrincipalFactory;
import com.vmware.vim.dataservices.ssoauthentication.TokenProvider;
import com.vmware.vim.query.server.federation.Instance;
import com.vmware.vim.query.server.query.Query;
import com.vmware.vim.query.server.query.Service;
import com.vmware.vim.query.server.query.impl.QueryFactoryImpl;
import com.vmware.vim.query.server.store.Store;
import com.vmware.vim.query.server.store.exception.StoreClosedException;
import com.vmware.vim.vcauthorization.Principal;
import com.vmware.vim.vcauthorization.UserSessionManager;
import com.vmware.vim.vcauthorization.impl.provider.AuthorizationProvider;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.server.Authorizer;
import com.vmware.vim.vmomi.server.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The data service as its users run it: CreateDb makes the database, the management server's
 * feed is served on loopback, the service starts from the shipped dataservice.xml with a settings
 * file, and its login servlet is called over HTTPS. The last test stops it in the wrapper's order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DataServiceTest {
   /**
    * This service's instance uuid. It is sent in the first certificate step and is the first entry
    * of the served service directory.
    */
   private static final String UUID = "ds-1";
   /**
    * Name of the session cookie; session() strips it, plus '=', from a cookie to get the session
    * id.
    */
   private static final String SESSION = "vmware_soap_session";
   /**
    * Namespace declarations appended to each served root element's tag.
    */
   private static final String NS = " xmlns='urn:vim25' xmlns:xlink='http://www.w3.org/1999/xlink'";
   /**
    * Inventory ids have the form urn:vmomi:Type:value:vc-1, which serve splits on ':'.
    */
   private static final String VM1 = id("VirtualMachine", "vm-1");
   private static final String POWER_ON = "VirtualMachine.Interact.PowerOn";

   private static File dir;
   private static List<String> settings;
   private static HttpServer feed;
   private static ClassPathXmlApplicationContext context;
   private static SSLContext tls;
   /**
    * Private key of this service's certificate, used to answer the login challenge.
    */
   private static PrivateKey key;
   /**
    * PEM text of the same certificate, put into every service directory entry.
    */
   private static String pem;
   /**
    * HTTPS port of the service under test.
    */
   private static int port;

   @BeforeClass
   public static void start() throws Exception {
      dir = Files.createTempDirectory("dataservice").toFile();
      // Writes the key store and PEM files into the temporary folder, where the lines below read
      // them.
      Programs.keyStore(dir);
      pem = new String(Files.readAllBytes(new File(dir, "dataservice.pem").toPath()), StandardCharsets.UTF_8);
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(new File(dir, "dataservice.p12"))) {
         keyStore.load(in, "changeit".toCharArray());
      }
      key = (PrivateKey) keyStore.getKey("dataservice", "changeit".toCharArray());
      // Trusts only the certificates of the generated key store, so the HTTPS calls accept the
      // service's own certificate.
      TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
      trust.init(keyStore);
      tls = SSLContext.getInstance("TLS");
      tls.init(null, trust.getTrustManagers(), null);

      // the database, made by CreateDb
      Programs.Result created = Programs.run(dir, Collections.<String> emptyList(), "CreateDb",
            "db", "superpw", "dataservice", "dbpw");
      // The program must exit with 0; its output is the failure message.
      assertEquals(created.output, 0, created.exit);

      // Port 0 lets the system pick a free port, which is read back for the feed URL.
      feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      feed.createContext("/", DataServiceTest::serve);
      feed.start();
      String feedUrl = "http://127.0.0.1:" + feed.getAddress().getPort();
      port = Programs.freePort();
      settings = Programs.settings(dir, port, feedUrl);
      for (String setting : settings) {
         // Drops the first two characters of a setting and splits at the first '=' only, so a
         // value may itself contain '='.
         String[] nameValue = setting.substring(2).split("=", 2);
         System.setProperty(nameValue[0], nameValue[1]);
      }

      context = new ClassPathXmlApplicationContext("dataservice.xml");
      context.getBean("dataservice");
      final AuthorizationProvider authData = context.getBean(AuthorizationProvider.class);
      // Polls until permissions exist and exactly one root object is known, which needs the feed
      // to have been pulled and applied.
      waitFor(new Callable<Boolean>() {
         public Boolean call() throws Exception {
            return !authData.getPermissions().isEmpty() && authData.getAllRootObjectIds().size() == 1;
         }
      });
   }

   @AfterClass
   public static void stop() throws IOException {
      // context and feed may be null if start failed early.
      if (context != null) {
         context.close();
      }
      if (feed != null) {
         feed.stop(0);
      }
      // Removes each property start set, so later test classes see none of them.
      for (String setting : settings) {
         System.clearProperty(setting.substring(2).split("=", 2)[0]);
      }
   }

   /**
    * The management server's feed: a root folder, folders Lab and Prod with a virtual machine each
    * (bob is VmOperator on Lab and what is below it, and on Prod alone); its roles and its service directory (this service, a peer
    * whose login servlet this server plays, and one whose certificate is unreadable); and the sign-in
    * service's empty feed.
    */
   private static void serve(HttpExchange exchange) throws IOException {
      String path = exchange.getRequestURI().getPath();
      String query = exchange.getRequestURI().getRawQuery();
      String body;
      // /feed lists its entries only when the request's raw query ends in =-1. Any other request
      // gets a feed at the same generation 1 with no entries.
      if (path.equals("/feed")) {
         body = feed(query.endsWith("=-1"), id("ServiceInstance", "ServiceInstance"), id("Folder", "group-d1"),
               id("Folder", "group-v1"), id("Folder", "group-v2"), VM1, id("VirtualMachine", "vm-2"));
      } else if (path.equals("/sso/feed")) {
         // Sign-in service feed: generation 1, no entries.
         body = feed(true);
      } else if (path.equals("/Login/")) {
         // Answers as a peer's login servlet, giving federation port 10999, which v12 expects
         // among the peers.
         body = "<federationData xmlns='urn:vmware:queryservice'><version>1</version><port>10999</port></federationData>";
      } else if (query.equals(id("ServiceInstance", "ServiceInstance"))) {
         body = "<ServiceInstance" + NS + "><content>" + ref("rootFolder", "group-d1") + "</content></ServiceInstance>";
      } else if (query.equals(id("AuthorizationManager", "AuthorizationManager"))) {
         body = "<AuthorizationManager" + NS + "><privilegeList><privId>" + POWER_ON + "</privId><name>"
               + POWER_ON + "</name></privilegeList><roleList><roleId>10</roleId><name>VmOperator</name><privilege>"
               + POWER_ON + "</privilege></roleList></AuthorizationManager>";
      } else if (query.equals(id("ServiceDirectory", "ServiceDirectory"))) {
         // Three entries: this service over HTTPS, a peer served by this same HTTP server, and one
         // whose PEM is replaced so its certificate cannot be read.
         body = "<ServiceDirectory" + NS + ">" + service(UUID, "https://localhost:" + port)
               + service("peer-ds", "http://127.0.0.1:" + feed.getAddress().getPort())
               + service("bad-ds", "http://127.0.0.1:1").replace(pem, "unreadable") + "</ServiceDirectory>";
      } else {
         // Splitting an id on ':' puts the type at index 2 and the value at index 3; for example,
         // urn:vmomi:VirtualMachine:vm-2:vc-1 gives a VirtualMachine named vm-2.
         String[] type = query.split(":");
         // group-d1 is the root and has no parent. The other folders sit under it, vm-1 under
         // group-v1 and vm-2 under group-v2.
         String parent = type[3].equals("group-d1") ? "" : ref("parent", type[2].equals("Folder") ? "group-d1"
               : type[3].equals("vm-1") ? "group-v1" : "group-v2");
         // bob is VmOperator on Lab and below, and on Prod alone
         String permission = !type[3].startsWith("group-v") ? "" : "<permission>" + ref("entity", type[3])
               + "<principal>bob</principal><group>false</group><roleId>10</roleId><propagate>"
               + type[3].equals("group-v1") + "</propagate></permission>";
         // Only group-v1's permission propagates, so the role reaches vm-1 but not vm-2; v09
         // checks both.
         body = "<" + type[2] + NS + "><name>" + type[3] + "</name>" + parent + permission + "</" + type[2] + ">";
      }
      byte[] data = body.getBytes(StandardCharsets.UTF_8);
      // The content length is the byte count of the UTF-8 body, not its character count.
      exchange.sendResponseHeaders(200, data.length);
      exchange.getResponseBody().write(data);
      exchange.close();
   }

   private static String id(String type, String value) {
      return "urn:vmomi:" + type + ":" + value + ":vc-1";
   }

   private static String ref(String name, String folder) {
      // Every reference points at a Folder id, including rootFolder and the parent of a virtual
      // machine.
      return "<" + name + " xlink:href='" + id("Folder", folder) + "'/>";
   }

   private static String service(String uuid, String url) {
      return "<service><instanceUuid>" + uuid + "</instanceUuid><instanceName>VSPHERE-INVENTORY-SERVICE/vc-1"
            + "</instanceName><url>" + url + "</url><certificate>" + pem + "</certificate></service>";
   }

   private static String feed(boolean all, String... ids) {
      StringBuilder feed = new StringBuilder("<feed xmlns='http://www.w3.org/2005/Atom' "
            + "xmlns:qs='urn:vmware:queryservice'><qs:generation>1</qs:generation>");
      // With all false, every entry is dropped while generation 1 stays, so a later pull changes
      // nothing.
      for (int i = 0; all && i < ids.length; i++) {
         feed.append("<entry><id>" + ids[i] + "</id><link href='/qs/N2R?" + ids[i]
               + "'/><qs:changekind>create</qs:changekind></entry>");
      }
      return feed.append("</feed>").toString();
   }

   static void waitFor(Callable<Boolean> condition) throws Exception {
      // Allows 600 failed checks 100 ms apart, about a minute, before the test fails.
      for (int i = 0; !condition.call(); i++) {
         if (i == 600) {
            fail("timed out");
         }
         Thread.sleep(100);
      }
   }

   private static <T> T bean(String name, Class<T> type) {
      return context.getBean(name, type);
   }

   /** Calls an action of the login servlet with the cookie and the headers (name, value ...). */
   private static HttpsURLConnection login(String action, String cookie, String... headers) throws IOException {
      // Headers come as name, value pairs. Reading the response code sends the request, so the
      // returned connection already holds its status and headers.
      HttpsURLConnection call = (HttpsURLConnection) new URL("https://localhost:" + port + "/Login/?action="
            + action).openConnection();
      call.setSSLSocketFactory(tls.getSocketFactory());
      if (cookie != null) {
         call.setRequestProperty("Cookie", cookie);
      }
      for (int i = 0; i < headers.length; i += 2) {
         call.setRequestProperty(headers[i], headers[i + 1]);
      }
      call.getResponseCode();
      return call;
   }

   private static String body(HttpsURLConnection call) throws IOException {
      return new String(call.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
   }

   private static String cookie(HttpsURLConnection call, String name) {
      // Returns only the name=value part of the first matching Set-Cookie, dropping the attributes
      // after ';', or null if there is none.
      for (String cookie : call.getHeaderFields().getOrDefault("Set-Cookie", Collections.<String> emptyList())) {
         if (cookie.startsWith(name + "=")) {
            return cookie.split(";")[0];
         }
      }
      return null;
   }

   private static Session session(String cookie) {
      // Strips SESSION's length plus one for '='; for example, a cookie SESSION=abc gives the
      // session id abc.
      return bean("sessionManager", com.vmware.vim.vmomi.server.session.SessionManager.class)
            .getSession(cookie.substring(SESSION.length() + 1));
   }

   private static String base64(int type, byte[] payload) {
      // Token layout: the 6 ASCII bytes of the prefix, a type byte at index 6, then the payload
      // from index 7. The 4-byte uuid gives an 11-byte token.
      byte[] token = Arrays.copyOf("VIMCRT".getBytes(StandardCharsets.US_ASCII), 7 + payload.length);
      token[6] = (byte) type;
      System.arraycopy(payload, 0, token, 7, payload.length);
      return Base64.getEncoder().encodeToString(token);
   }

   /** Signs in by the certificate of this service's instance, listed in the service directory. */
   private static String certificateLogin() throws Exception {
      // Step one sends type 1 with the uuid; the service answers 401 with a challenge and a
      // JSESSIONID cookie.
      HttpsURLConnection call = login("loginByCertificate", null, "Authorization",
            "CERT " + base64(1, UUID.getBytes(StandardCharsets.US_ASCII)));
      assertEquals(401, call.getResponseCode());
      byte[] challenge = Base64.getDecoder().decode(call.getHeaderField("Authenticate-ChallengeToken"));
      Signature signature = Signature.getInstance("SHA1withRSA");
      signature.initSign(key);
      // Signs the challenge without its 7-byte header, the same layout that base64 builds.
      signature.update(challenge, 7, challenge.length - 7);
      // Step two sends the signature as type 3 on the same servlet session; success sets the
      // session cookie.
      call = login("loginByCertificate", cookie(call, "JSESSIONID"), "Authorization",
            "CERT " + base64(3, signature.sign()));
      assertEquals(200, call.getResponseCode());
      return cookie(call, SESSION);
   }

   private static HttpsURLConnection createSession(String cookie, String user, String... headers) throws IOException {
      // Adds the USERNAME authorization pair after the caller's own pairs.
      String[] all = Arrays.copyOf(headers, headers.length + 2);
      all[headers.length] = "Authorization";
      all[headers.length + 1] = "USERNAME " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8));
      return login("createSessionByUserName", cookie, all);
   }

   /** Signs bob in through a ticket that a certificate session made for him. */
   private static String bob() throws Exception {
      // A certificate session may create sessions for others. The ticket is the response body.
      HttpsURLConnection ticket = createSession(certificateLogin(), "bob");
      assertEquals(200, ticket.getResponseCode());
      HttpsURLConnection call = login("loginByTicket&ticket=" + body(ticket), null);
      assertEquals(200, call.getResponseCode());
      return cookie(call, SESSION);
   }

   @Test
   public void v01_startedServiceAnswersOnItsPort() throws Exception {
      HttpsURLConnection call = login("getFederationLoginPort", null);
      assertEquals(200, call.getResponseCode());
      // The expected port is resolved from the same settings the service started with.
      String federationPort = context.getBeanFactory().resolveEmbeddedValue("${dataservice.federation.port}");
      assertTrue(body(call).contains("<port>" + federationPort + "</port>"));
   }

   @Test
   public void v04_backupDbBacksUpTheRunningServiceOverTls() throws Exception {
      // Runs against the live service with the settings used to start it.
      Programs.Result backup = Programs.run(dir, settings, "BackupDb", "-file", "online.bak");
      assertTrue(backup.output, backup.output.contains("Connected to Inventory Service")
            && backup.output.contains("Backup completed successfully"));
      assertTrue(new File(dir, "online.bak").length() > 0);
   }

   @Test
   public void v07_eachLoginAction() throws Exception {
      // An SSPI login with this token is expected to fail with 500.
      assertEquals(500, login("loginBySSPI", null, "Authorization", "SSPI TlRMTVNTUAA=").getResponseCode());
      String superuser = certificateLogin();
      HttpsURLConnection ticket = createSession(superuser, "bob");
      assertEquals(200, ticket.getResponseCode());
      String bobTicket = body(ticket);
      HttpsURLConnection bob = login("loginByTicket&ticket=" + bobTicket, null);
      assertEquals(200, bob.getResponseCode());
      String cookie = cookie(bob, SESSION);
      // a ticket is used once
      assertEquals(400, login("loginByTicket&ticket=" + bobTicket, null).getResponseCode());

      HttpsURLConnection acquired = login("acquireTicket", cookie);
      assertEquals(200, acquired.getResponseCode());
      // Logging in with a ticket that the user acquired from their own session yields that same
      // session cookie.
      String cookie2 = cookie(login("loginByTicket&ticket=" + body(acquired), null), SESSION);
      assertEquals("bob's session goes to the ticket's holder", cookie, cookie2);
      assertEquals(200, login("logout", cookie).getResponseCode());
      // After logout the old cookie has no session left, hence 401.
      assertEquals(401, login("acquireTicket", cookie).getResponseCode());
   }

   @Test
   public void v07_onlyASuperuserCreatesSessionsAndFullAccessMakesOne() throws Exception {
      // Neither a plain user's session nor a call without a session may create sessions; both get
      // 400.
      assertEquals(400, createSession(bob(), "bob").getResponseCode());
      assertEquals(400, createSession(null, "bob").getResponseCode());
      // The full-access header makes the new session one that may itself create sessions.
      HttpsURLConnection ticket = createSession(certificateLogin(), "carol", "X-Authorization-Full-Access", "TRUE");
      assertEquals(200, ticket.getResponseCode());
      String full = cookie(login("loginByTicket&ticket=" + body(ticket), null), SESSION);
      assertEquals(200, createSession(full, "bob").getResponseCode());
   }

   @Test
   public void v08_queryIsFilteredForTheUser() throws Exception {
      Service service = bean("service", Service.class);
      Query query = new QueryFactoryImpl().createQuery(
            "declare namespace vim25 = 'urn:vim25'; //vim25:VirtualMachine/vim25:name/string()");
      StringWriter all = new StringWriter();
      assertFalse(service.runQuery(query, all).hasFailed());
      // Without a session the query sees both machines; their names are written one after the
      // other, with nothing between them.
      assertEquals("vm-1vm-2", all.toString());

      // bob reads neither the nodes nor the values of the documents he may not see
      Session bob = session(bob());
      // With the plain user's session, both the string values and the name nodes are limited to
      // vm-1, so filtering covers the documents read as well as the nodes returned.
      query.setSession(bob);
      StringWriter values = new StringWriter();
      assertFalse(service.runQuery(query, values).hasFailed());
      assertEquals("vm-1", values.toString());
      Query nodes = new QueryFactoryImpl().createQuery(
            "declare namespace vim25 = 'urn:vim25'; //vim25:VirtualMachine/vim25:name");
      nodes.setSession(bob);
      StringWriter bobs = new StringWriter();
      assertFalse(service.runQuery(nodes, bobs).hasFailed());
      assertEquals("<name xmlns=\"urn:vim25\">vm-1</name>", bobs.toString());

      // as FederationReconfigurator tests its peers
      Query peers = new QueryFactoryImpl().createQuery("declare function local:serviceUuid() as xs:string external;\n"
            + "fn:concat(\"peer==\",local:serviceUuid())");
      peers.setTimeout(10);
      StringWriter out = new StringWriter();
      assertFalse(service.runQuery(peers, out).hasFailed());
      assertEquals("peer==" + UUID, out.toString());
   }

   @Test
   public void v09_permissionsFromTheStoreDecidePerSessionAndCall() throws Exception {
      UserSessionManager sessions = bean("userSessionManager", UserSessionManager.class);
      final Session bob = session(bob());
      // Ids are URL-encoded here, the same form v10 uses to find a document by name.
      String vm1 = URLEncoder.encode(VM1, "UTF-8");
      String vm2 = URLEncoder.encode(id("VirtualMachine", "vm-2"), "UTF-8");
      // vm-1 inherits the role from group-v1's propagating permission. vm-2 does not, because
      // group-v2's permission does not propagate, although group-v2 itself is allowed.
      assertTrue(sessions.isAllowed(bob, vm1, POWER_ON));
      assertFalse(sessions.isAllowed(bob, vm2, POWER_ON));
      assertTrue(sessions.isAllowed(bob, URLEncoder.encode(id("Folder", "group-v2"), "UTF-8"), POWER_ON));
      String root = URLEncoder.encode(id("Folder", "group-d1"), "UTF-8");
      // At the root the user may view but not power on.
      assertTrue(sessions.isAllowed(bob, root, "System.View"));
      assertFalse(sessions.isAllowed(bob, root, POWER_ON));
      assertFalse(sessions.isSuperuser(bob));

      // Index 0 marks authorization and index 1 a security error. The assert right after authorize
      // needs the callback to have run before authorize returns.
      final boolean[] authorized = new boolean[2];
      Authorizer authorizer = bean("authorizer", Authorizer.class);
      Authorizer.MoRefPrivilege view = new Authorizer.MoRefPrivilege() {
         public ManagedObjectReference getManagedObjectReference() {
            ManagedObjectReference ref = new ManagedObjectReference();
            ref.setType("ServiceInstance");
            ref.setValue("ServiceInstance");
            return ref;
         }

         public String getPrivilege() {
            return "System.View";
         }
      };
      authorizer.authorize(() -> bob, Collections.singletonList(view), new Authorizer.Future() {
         public void setAuthorized() {
            authorized[0] = true;
         }

         public void setSecurityError(SecurityError e) {
            authorized[1] = true;
         }
      });
      assertTrue(authorized[0] && !authorized[1]);
   }

   @Test
   public void v10_feedIsAppliedWithMetadata() throws Exception {
      Store store = bean("store", Store.class);
      // The session only reads, so it is rolled back and returned in finally.
      MinetraSessionIf session = store.getQueryPool().borrow();
      try {
         session.begin();
         MinetraLibraryIf vc = (MinetraLibraryIf) session.getDatabase().getRoot().getByPath("/vpx/vc-1");
         // The provider library /vpx/vc-1 holds generation 1 of the feed, and each object document
         // carries uri and created metadata.
         assertEquals("1", vc.getMetadata().get("generation"));
         MinetraDocumentIf vm = (MinetraDocumentIf) vc.get(URLEncoder.encode(VM1, "UTF-8"));
         assertEquals(VM1, vm.getMetadata().get("uri"));
         assertEquals("1", vm.getMetadata().get("created"));
         assertEquals(8, vc.getChildren().length);
         assertEquals("1", ((MinetraLibraryIf) session.getDatabase().getRoot().getByPath("/sso/sso-1"))
               .getMetadata().get("generation"));
      } finally {
         session.rollback();
         store.getQueryPool().release(session);
      }
   }

   @Test
   public void v11_signInFindsUsersAndSignsThisServiceIn() throws Exception {
      Principal bob = bean("ssoPrincipalFactory", SsoPrincipalFactory.class).createUserPrincipal("bob");
      assertEquals("bob", bob.getName());
      assertTrue(bean("solutionTokenProvider", TokenProvider.class).getSamlToken().isSolution());
      assertEquals(1, bean("certificateProvider", CertificateProvider.class).getTrustedRootCertificates(false).length);
      // A user the sign-in service does not know gets 403.
      assertEquals(403, createSession(certificateLogin(), "nobody").getResponseCode());
   }

   @Test
   public void v12_peersOfTheServiceDirectoryJoinTheFederation() throws Exception {
      final Instance federation = bean("fedInstance", Instance.class);
      waitFor(new Callable<Boolean>() {
         public Boolean call() {
            // Only the peer reached through peer-ds joins; bad-ds, whose certificate cannot be
            // read, is left out.
            return Collections.singletonList("127.0.0.1[10999]").equals(federation.getConfig().getEndpoint().getPeers())
                  && !federation.isStopped();
         }
      });
   }

   @Test
   public void v13_serviceIsRegisteredWithTheManagementServer() throws Exception {
      // The loopback server's /sdk URL stands as the management server's endpoint.
      Client client = Client.Factory.createClient(URI.create("http://127.0.0.1:" + feed.getAddress().getPort() + "/sdk"),
            version7.class, Executors.newSingleThreadExecutor(), HttpConfiguration.Factory.newInstance());
      ManagedObjectReference ref = new ManagedObjectReference();
      ref.setType("ServiceInstance");
      ref.setValue("ServiceInstance");
      ServiceInstance instance = client.createStub(ServiceInstance.class, ref);
      client.createStub(SessionManager.class, instance.getContent().getSessionManager()).login("dataservice", "vcpw", null);
      BlockingFuture<ServiceEndpoint[]> endpoints = new BlockingFuture<ServiceEndpoint[]>();
      client.createStub(ServiceDirectory.class, instance.retrieveInternalContent().getServiceDirectory())
            .queryServiceEndpointList(endpoints);
      String url = null;
      for (ServiceEndpoint endpoint : endpoints.get()) {
         // This service's endpoint key is its uuid plus VIMWEBSVC, and its certificate must equal
         // the PEM apart from whitespace.
         if (endpoint.getKey().equals(UUID + "VIMWEBSVC")) {
            url = endpoint.getUrl();
            assertEquals(pem.replaceAll("\\s", ""), endpoint.getCertificate().replaceAll("\\s", ""));
         }
      }
      assertTrue(url, url.endsWith(":" + port));
      client.shutdown();
   }

   @Test
   public void v99_stopsInTheWrappersOrder() throws Exception {
      // The stops run in a set order: the server first, then the store factory, which must finish
      // releasing within 60 seconds, then the store and the rest.
      DataService service = bean("dataservice", DataService.class);
      service.shutdownServer();
      assertTrue(service.shutdownStoreFactory(60));
      service.shutdownStore();
      service.shutdownShort();
      service.shutdownLong();
      try {
         // A refused connection shows that the HTTPS server is down.
         login("getFederationLoginPort", null);
         fail("the server still answers");
      } catch (ConnectException expected) {
      }
      try {
         // A closed store's pool refuses to lend sessions.
         bean("store", Store.class).getQueryPool().borrow();
         fail("the store still lends sessions");
      } catch (StoreClosedException expected) {
      }
   }
}
