/*
 * Links three federation Instances over loopback, all sharing one Store. Each member has its own
 * key store in a subfolder. The directory map backs CertificateProviderSingleton through
 * directory::get, so a member is found by thumbprint only if member() put its certificate there.
 * Member a starts first, and b and the stranger name a as their only peer. Queries go through a
 * ServiceImpl bound to a, which merges each member's output. The store field must be set before
 * member() runs, because each member's service copies it.
 */
package com.vmware.vim.dataservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.vmware.vim.query.server.federation.Instance;
import com.vmware.vim.query.server.federation.auth.CertUtil;
import com.vmware.vim.query.server.federation.auth.CertificateProvider.Thumbprint;
import com.vmware.vim.query.server.federation.auth.CertificateProviderSingleton;
import com.vmware.vim.query.server.federation.exception.FederationException;
import com.vmware.vim.query.server.query.Query;
import com.vmware.vim.query.server.query.impl.QueryFactoryImpl;
import com.vmware.vim.query.server.query.impl.ServiceImpl;
import com.vmware.vim.query.server.store.Store;
import com.vmware.vim.query.server.store.impl.DbUtil;
import com.vmware.vim.query.server.store.impl.StoreFactoryImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.core.io.FileSystemResource;

/**
 * Federation members over loopback, each with its own key store: those whose certificates the
 * service directory holds link up and answer each other's queries (a peer's failure fails the
 * query), one whose certificate it lacks
 * cannot join, and a member that stops leaves and rejoins when it starts again.
 */
public class FederationTest {
   /**
    * Thumbprint to certificate, filled by member() for listed members only and read through the
    * singleton lookup.
    */
   private final Map<Thumbprint, X509Certificate> directory = new HashMap<Thumbprint, X509Certificate>();
   /**
    * Set before any member() or service() call, since each ServiceImpl takes this value when it is
    * built.
    */
   private Store store;

   @Test
   public void listedMembersJoinAndAnswerQueriesOthersCannotJoin() throws Exception {
      File dir = Files.createTempDirectory("federation").toFile();
      StoreFactoryImpl factory = new StoreFactoryImpl();
      // createFederation returns the bootstrap file of the new database under dir/db.
      factory.setBootstrap(new FileSystemResource(DbUtil.createFederation(new File(dir, "db"), 4096, "none", "superpw")));
      factory.init();
      factory.setDbName("dataservice");
      factory.setPassword("dbpw");
      store = factory.createStore("superpw");
      // Reset to null in finally, so the map does not outlive this test.
      CertificateProviderSingleton.setInstance(directory::get);
      int port = Programs.freePort();
      final Instance a = member(new File(dir, "a"), "ds-a", port, true);
      final Instance b = member(new File(dir, "b"), "ds-b", Programs.freePort(), true);
      Instance stranger = member(new File(dir, "c"), "ds-c", Programs.freePort(), false);
      ServiceImpl service = service("ds-a");
      service.setFederationInstance(a);
      try {
         a.start();
         // Peers are written as host[port].
         String peerA = "127.0.0.1[" + port + "]";
         stranger.getConfig().getEndpoint().setPeers(Arrays.asList(peerA));
         stranger.start();
         b.getConfig().getEndpoint().setPeers(Arrays.asList(peerA));
         b.start();
         // Polls until both sides list each other; linking is not immediate after start.
         DataServiceTest.waitFor(() -> a.getPeers().contains("ds-b") && b.getPeers().contains("ds-a"));
         // Both members answer, and the outputs are joined a first then b: "peer==ds-a" followed
         // by "peer==ds-b".
         assertEquals("peer==ds-apeer==ds-b", run(service, "fn:concat(\"peer==\",local:serviceUuid())"));
         // Only ds-b raises the error, yet the whole query fails, so run returns null.
         assertNull(run(service, "if (local:serviceUuid() = 'ds-b') then fn:error() else 'ok'"));
         // The stranger, whose certificate is absent from the directory, is not among a's peers.
         assertEquals(Collections.singletonList("ds-b"), a.getPeers());
         assertEquals(Collections.emptyList(), stranger.getPeers());

         b.stop();
         try {
            // A stopped member throws FederationException rather than returning a list.
            b.getPeers();
            fail("a stopped member has peers");
         } catch (FederationException expected) {
         }
         DataServiceTest.waitFor(() -> a.getPeers().isEmpty());
         // With b gone, only a contributes output.
         assertEquals("peer==ds-a", run(service, "fn:concat(\"peer==\",local:serviceUuid())"));
         b.start();
         DataServiceTest.waitFor(() -> a.getPeers().contains("ds-b"));
      } finally {
         for (Instance member : Arrays.asList(a, b, stranger)) {
            member.stop();
         }
         service.stop();
         factory.terminate();
         CertificateProviderSingleton.setInstance(null);
      }
   }

   /** Runs a query that may call local:serviceUuid() through the service: its output, or null if it failed. */
   private static String run(ServiceImpl service, String body) {
      // The external declaration lets the body call local:serviceUuid(), which the assertions
      // expect to yield each member's own uuid.
      Query query = new QueryFactoryImpl().createQuery("declare function local:serviceUuid() as xs:string external;\n"
            + body);
      query.setTimeout(10);
      StringWriter out = new StringWriter();
      // A failed run yields null; otherwise the text written to out.
      return service.runQuery(query, out).hasFailed() ? null : out.toString();
   }

   private ServiceImpl service(String uuid) {
      ServiceImpl service = new ServiceImpl();
      service.setStore(store);
      service.setServiceUuid(uuid);
      return service;
   }

   /** A member with a key store of its own in the folder, its certificate in the directory or not. */
   private Instance member(File dir, String uuid, int port, boolean listed) throws Exception {
      dir.mkdirs();
      // Writes dataservice.p12 and dataservice.pem into the member's own folder.
      Programs.keyStore(dir);
      if (listed) {
         try (InputStream in = new FileInputStream(new File(dir, "dataservice.pem"))) {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            // Keyed by the thumbprint CertUtil computes, the same kind of key the lookup receives.
            directory.put(CertUtil.getThumbprintFromCert(cert), cert);
         }
      }
      Instance member = new Instance();
      member.setPort(port);
      member.setInstanceUuid(uuid);
      member.setService(service(uuid));
      Map<String, String> params = new HashMap<String, String>();
      // The endpoint reads the member's PKCS12 store with the password changeit that keyStore
      // used.
      params.put("Auth.keyStorePath", new File(dir, "dataservice.p12").getPath());
      params.put("Auth.keyStorePassword", "changeit");
      params.put("Auth.keyPassword", "changeit");
      params.put("Auth.keyStoreType", "PKCS12");
      member.getConfig().getEndpoint().setConfigParams(params);
      member.getConfig().getEndpoint().setBindAddr("127.0.0.1");
      return member;
   }
}
