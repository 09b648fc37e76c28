/*
 * Tests the two steps of VmomiAtomPullFeedImpl. parse() reads an Atom feed into entries, each with
 * an id, change kind, generation and link. fetch() retrieves an entry's document over HTTP from a
 * local HttpServer, resolving the entry's link against the provider's feed URI, so a link needs
 * only a path and query.
 */
package com.vmware.vim.query.server.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;
import com.vmware.vim.query.server.provider.VmomiAtomPullFeedImpl.ChangeKind;
import com.vmware.vim.query.server.provider.VmomiAtomPullFeedImpl.Entry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;

public class VmomiAtomPullFeedImplTest {

   /**
    * Three entries, one per change kind. The create has its own generation 5 and a link, the
    * modify has a link but no generation, and the delete has generation 7 and no link. The feed's
    * own generation 7 comes after the entries.
    */
   private static final String FEED =
      "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:qs=\"urn:vmware:queryservice\">\n"
    + "  <id>feed-1</id>\n"
    + "  <entry><id>urn:vmomi:Folder:group-d1:u1</id><link href=\"/qs/N2R?urn:vmomi:Folder:group-d1:u1\"/>"
    + "    <qs:changekind>create</qs:changekind><qs:generation>5</qs:generation></entry>\n"
    + "  <entry><id>urn:vmomi:VirtualMachine:vm-2:u1</id><link href=\"/qs/N2R?urn:vmomi:VirtualMachine:vm-2:u1\"/>"
    + "    <qs:changekind>modify</qs:changekind></entry>\n"
    + "  <entry><id>urn:vmomi:VirtualMachine:vm-3:u1</id><qs:changekind>delete</qs:changekind>"
    + "    <qs:generation>7</qs:generation></entry>\n"
    + "  <qs:generation>7</qs:generation>\n"
    + "</feed>";

   @Test
   public void parsesEntriesWithTheirChangeAndGeneration() throws Exception {
      // Parsing alone needs neither an HTTP client nor a provider configuration, so both are null.
      VmomiAtomPullFeedImpl feed = new VmomiAtomPullFeedImpl(null, null, true, false);
      feed.parse(new ByteArrayInputStream(FEED.getBytes(StandardCharsets.UTF_8)));

      // Taken from the feed-level generation element.
      assertEquals(7, feed.getGeneration());
      List<Entry> entries = feed.getEntries();
      assertEquals(3, entries.size());
      assertEntry(entries.get(0), "urn:vmomi:Folder:group-d1:u1", ChangeKind.create, 5,
            "/qs/N2R?urn:vmomi:Folder:group-d1:u1");
      // no generation of its own: the feed's, even though the feed names it last
      assertEntry(entries.get(1), "urn:vmomi:VirtualMachine:vm-2:u1", ChangeKind.modify, 7,
            "/qs/N2R?urn:vmomi:VirtualMachine:vm-2:u1");
      // An entry without a link yields a null href.
      assertEntry(entries.get(2), "urn:vmomi:VirtualMachine:vm-3:u1", ChangeKind.delete, 7, null);
   }

   /**
    * Reads the whole body, and try-with-resources closes the stream before the text is returned.
    */
   private static String fetch(VmomiAtomPullFeedImpl feed, Entry entry) throws IOException {
      try (InputStream in = feed.fetch(entry)) {
         return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
   }

   private static void assertEntry(Entry entry, String id, ChangeKind kind, long generation, String href) {
      assertEquals(id, entry.getId());
      assertEquals(kind, entry.getChangeKind());
      assertEquals(generation, entry.getGeneration());
      assertEquals(href, entry.getHref());
   }

   @Test
   public void fetchesEntryBodiesRelativeToTheFeedUri() throws Exception {
      // Port 0 picks a free loopback port; a backlog of 0 takes the system default.
      HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      // Echoes the request URI, so the test sees which URL fetch built. Only the path /qs/N2R gets
      // 200; any other path gets 404 with the same kind of body.
      server.createContext("/", exchange -> {
         byte[] body = ("<got>" + exchange.getRequestURI() + "</got>").getBytes(StandardCharsets.UTF_8);
         exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/qs/N2R") ? 200 : 404,
               body.length);
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
         }
      });
      server.start();
      try {
         ProviderConfiguration config = new ProviderConfiguration();
         // The feed URI fixes the host and port that entry hrefs are resolved against.
         config.setProviderFeed(URI.create("http://" + server.getAddress().getHostString() + ":"
               + server.getAddress().getPort() + "/qs/feed"));
         VmomiAtomPullFeedImpl feed = new VmomiAtomPullFeedImpl(new DefaultHttpClient(), config, true, false);
         feed.parse(new ByteArrayInputStream(FEED.getBytes(StandardCharsets.UTF_8)));

         // The href's absolute path and query replace /qs/feed, while the server's host and port
         // are kept.
         assertEquals("<got>/qs/N2R?urn:vmomi:Folder:group-d1:u1</got>", fetch(feed, feed.getEntries().get(0)));
         try {
            // The relative href "missing" resolves against /qs/feed to /qs/missing. The server
            // answers that with 404, and fetch must report it as an IOException.
            feed.fetch(new Entry("x", "missing", ChangeKind.create, 7));
            fail("a document that cannot be had must fail the fetch");
         } catch (IOException e) {
            // expected
         }
         // the failed fetch gave its connection back
         assertEquals("<got>/qs/N2R?urn:vmomi:Folder:group-d1:u1</got>", fetch(feed, feed.getEntries().get(0)));
      } finally {
         // A delay of 0 stops the server at once.
         server.stop(0);
      }
   }
}
