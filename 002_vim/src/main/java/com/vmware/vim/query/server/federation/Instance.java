/*
 * Runs one member of a peer-to-peer query federation. start opens a TLS listener and dials each
 * configured peer on pool threads; both paths end in serve, which swaps instance uuids, records a
 * Link and reads frames until the socket closes. A QUERY frame is run by the injected service on
 * another pool thread and answered. An ANSWER frame completes the future that Link.query left in
 * the link's waiting map, which runQuery waits on. These threads share _links (one link per peer
 * uuid, for queries) and _open (every link, for stop). Port, uuid, service and the getConfig
 * endpoint are set before start.
 */
package com.vmware.vim.query.server.federation;

import com.vmware.vim.query.server.federation.auth.AuthException;
import com.vmware.vim.query.server.federation.auth.CertUtil;
import com.vmware.vim.query.server.federation.auth.CertificateProvider;
import com.vmware.vim.query.server.federation.auth.CertificateProviderSingleton;
import com.vmware.vim.query.server.federation.exception.FederationException;
import com.vmware.vim.query.server.query.Query;
import com.vmware.vim.query.server.query.Service;
import com.vmware.vim.query.server.query.impl.QueryFactoryImpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This data service's member of the federation of data services. start() listens on the
 * endpoint's bind address and the federation port, and connects to each configured peer
 * ("ip[port]"). Links are TLS both ways with the key store of the endpoint's Auth.* parameters;
 * a peer's certificate is accepted only if the CertificateProviderSingleton's provider gives it
 * for its thumbprint. Over a link each side first sends its instance uuid; then either side may
 * send a query, which the other runs with its own query service and answers. Every frame is a
 * kind, a request id, a number (a query's timeout in seconds, or 1 for a failed answer) and a
 * UTF-8 text (the XQuery, or the serialized results).
 */
public class Instance {
   private static final Log _log = LogFactory.getLog(Instance.class);
   /**
    * Frame kinds; serve treats any kind other than QUERY as an answer.
    */
   private static final byte QUERY = 1;
   private static final byte ANSWER = 2;
   /**
    * Limit on setting up the TCP connection to a peer, in milliseconds; it does not bound the TLS
    * handshake or later reads.
    */
   private static final int CONNECT_TIMEOUT_MS = 5000;

   public static class Config {
      private final Endpoint _endpoint = new Endpoint();

      public Endpoint getEndpoint() {
         return _endpoint;
      }
   }

   private final Config _config = new Config();
   /**
    * Starts true, so getPeers refuses until start; volatile because serve threads read it.
    */
   private volatile boolean _stopped = true;
   private int _port;
   private String _instanceUuid;
   private Service _service;
   private SSLServerSocket _listener;
   /**
    * Maps each peer uuid to the link runQuery uses; a newer link from the same uuid replaces the
    * older one here.
    */
   private final Map<String, Link> _links = new ConcurrentHashMap<String, Link>();
   // every open link: two peers that connect to each other at once have two links, one in _links
   private final Set<Link> _open = ConcurrentHashMap.newKeySet();
   /**
    * Request ids come from one counter for all links, starting at 1, so an id is unique among this
    * instance's outstanding queries.
    */
   private final AtomicInteger _nextId = new AtomicInteger();
   /**
    * Cached pool: the accept loop, each dialled peer, each accepted connection and each answered
    * query takes a thread; daemon threads do not keep the JVM alive.
    */
   private final ExecutorService _executor = Executors.newCachedThreadPool(new ThreadFactory() {
      @Override
      public Thread newThread(Runnable r) {
         Thread thread = new Thread(r, "federation");
         thread.setDaemon(true);
         return thread;
      }
   });

   /** A TLS link to a peer, and the queries sent over it that wait for their answers. */
   private final class Link {
      private final Socket _socket;
      private final DataOutputStream _out;
      private final String _peerUuid;
      /**
       * Request id to the future runQuery waits on; query fills it and serve empties it as answers
       * arrive.
       */
      private final Map<Integer, CompletableFuture<String>> _waiting =
         new ConcurrentHashMap<Integer, CompletableFuture<String>>();

      Link(Socket socket, DataOutputStream out, String peerUuid) {
         _socket = socket;
         _out = out;
         _peerUuid = peerUuid;
      }

      /**
       * Frame layout: kind byte, int id, long number, int length, then the UTF-8 bytes, so the
       * text "x" makes 1 + 4 + 8 + 4 + 1 = 18 bytes. Synchronized so that answers from several
       * pool threads and outgoing queries do not interleave on the stream.
       */
      synchronized void send(byte kind, int id, long number, String text) throws IOException {
         byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
         _out.writeByte(kind);
         _out.writeInt(id);
         _out.writeLong(number);
         _out.writeInt(bytes.length);
         _out.write(bytes);
         _out.flush();
      }

      CompletableFuture<String> query(String xquery, long timeoutSeconds) {
         int id = _nextId.incrementAndGet();
         CompletableFuture<String> answer = new CompletableFuture<String>();
         // Registered before sending, so an answer that comes back at once finds its future.
         _waiting.put(id, answer);
         try {
            send(QUERY, id, timeoutSeconds, xquery);
         } catch (IOException e) {
            answer.completeExceptionally(e);
         }
         return answer;
      }

      void close() {
         try {
            _socket.close();
         } catch (IOException e) {
            _log.debug("Closing federation link", e);
         }
         // Fails every pending query so that waiting runQuery calls return instead of hanging;
         // futures already done keep their result.
         for (CompletableFuture<String> answer : _waiting.values()) {
            answer.completeExceptionally(new IOException("Federation link to " + _peerUuid + " closed"));
         }
      }
   }

   /** Trusts a peer whose certificate the service directory holds. */
   private static final class DirectoryTrustManager implements X509TrustManager {
      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
         // Peers act as both clients and servers, so incoming links get the same check as outgoing
         // ones.
         checkServerTrusted(chain, authType);
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
         CertificateProvider provider = CertificateProviderSingleton.getInstance();
         try {
            // Only the leaf certificate is looked up. It is trusted when the provider returns an
            // equal certificate for its thumbprint, and no certificate is trusted while there is
            // no provider.
            if (provider == null || !chain[0].equals(provider.getCertificate(CertUtil.getThumbprintFromCert(chain[0])))) {
               throw new CertificateException("Certificate of " + chain[0].getSubjectX500Principal()
                     + " is not in the service directory");
            }
         } catch (AuthException e) {
            throw new CertificateException(e);
         }
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
         return new X509Certificate[0];
      }
   }

   public Config getConfig() {
      return _config;
   }

   public boolean isStopped() {
      return _stopped;
   }

   public synchronized void start() throws FederationException {
      final Endpoint endpoint = _config.getEndpoint();
      final SSLContext tls;
      try {
         tls = createContext(endpoint.getConfigParams());
         _listener = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(_port, 50,
               InetAddress.getByName(endpoint.getBindAddr()));
      } catch (IOException | GeneralSecurityException e) {
         throw new FederationException("Federation instance cannot listen on port " + _port + ": " + e);
      }
      // Requires a client certificate, so an incoming peer also passes DirectoryTrustManager.
      _listener.setNeedClientAuth(true);
      // Cleared before the accept and connect tasks run, so serve does not drop their links as if
      // the instance were stopping.
      _stopped = false;
      final SSLServerSocket listener = _listener;
      _executor.execute(new Runnable() {
         @Override
         public void run() {
            accept(listener);
         }
      });
      if (endpoint.getPeers() != null) {
         for (final String peer : endpoint.getPeers()) {
            _executor.execute(new Runnable() {
               @Override
               public void run() {
                  connect(tls, peer);
               }
            });
         }
      }
      if (_log.isInfoEnabled()) {
         _log.info("Federation instance started at " + endpoint.getExternalAddr() + " port " + _port
               + " with configured peers " + endpoint.getPeers());
      }
   }

   public synchronized void stop() throws FederationException {
      // Set first so that a serve thread that finishes its handshake now closes its new link
      // instead of keeping it.
      _stopped = true;
      try {
         if (_listener != null) {
            _listener.close();
         }
      } catch (IOException e) {
         throw new FederationException("Federation instance cannot stop listening: " + e);
      } finally {
         // Runs even if closing the listener fails. It walks _open rather than _links so that
         // duplicate links from a peer are closed too.
         for (Link link : _open) {
            link.close();
         }
         _links.clear();
      }
      if (_log.isInfoEnabled()) {
         _log.info("Federation instance stopped");
      }
   }

   /**
    * Returns the instance ids of the live peers.
    */
   public Collection<String> getPeers() throws FederationException {
      if (_stopped) {
         throw new FederationException("Federation instance is stopped");
      }
      return new ArrayList<String>(_links.keySet());
   }

   /**
    * Runs the query on each live peer and returns their serialized results. A peer that fails or
    * does not answer within the timeout (in seconds; 0 for no limit) fails the whole run.
    */
   public List<String> runQuery(String xquery, long timeoutSeconds) throws FederationException {
      Map<String, CompletableFuture<String>> answers = new LinkedHashMap<String, CompletableFuture<String>>();
      // All queries go out before any wait, so peers run them in parallel, and the LinkedHashMap
      // keeps the order in which results are collected. With no live peers the result is empty.
      for (Link link : _links.values()) {
         answers.put(link._peerUuid, link.query(xquery, timeoutSeconds));
      }
      // One deadline for all peers: with a 10 second timeout and a first answer after 7 seconds,
      // the second peer has about 3 seconds left. When timeoutSeconds is 0 this value is not used
      // and get waits without limit.
      long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds);
      List<String> results = new ArrayList<String>();
      for (Map.Entry<String, CompletableFuture<String>> answer : answers.entrySet()) {
         try {
            results.add(timeoutSeconds > 0
                  ? answer.getValue().get(end - System.nanoTime(), TimeUnit.NANOSECONDS) : answer.getValue().get());
         } catch (Exception e) {
            // The first failure or timeout ends the run, and answers from later peers are not
            // collected.
            throw new FederationException("Query failed on federation peer " + answer.getKey() + ": " + e);
         }
      }
      return results;
   }

   private static SSLContext createContext(Map<String, String> params) throws IOException, GeneralSecurityException {
      // The key store gives this side's certificate and key; which peers are trusted is decided by
      // DirectoryTrustManager instead.
      KeyStore keyStore = KeyStore.getInstance(params.get("Auth.keyStoreType"));
      try (InputStream in = new FileInputStream(params.get("Auth.keyStorePath"))) {
         keyStore.load(in, params.get("Auth.keyStorePassword").toCharArray());
      }
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(keyStore, params.get("Auth.keyPassword").toCharArray());
      SSLContext tls = SSLContext.getInstance("TLS");
      tls.init(keys.getKeyManagers(), new TrustManager[] {new DirectoryTrustManager()}, null);
      return tls;
   }

   private void accept(SSLServerSocket listener) {
      while (!listener.isClosed()) {
         try {
            final Socket socket = listener.accept();
            _executor.execute(new Runnable() {
               @Override
               public void run() {
                  serve(socket);
               }
            });
         } catch (IOException e) {
            if (!listener.isClosed()) {
               _log.warn("Federation listener failed", e);
            }
         }
      }
   }

   private void connect(SSLContext tls, String peer) {
      int bracket = peer.lastIndexOf('[');
      try {
         Socket socket = tls.getSocketFactory().createSocket();
         socket.connect(new InetSocketAddress(peer.substring(0, bracket),
               Integer.parseInt(peer.substring(bracket + 1, peer.length() - 1))), CONNECT_TIMEOUT_MS);
         serve(socket);
      } catch (IOException e) {
         if (_log.isInfoEnabled()) {
            _log.info("Cannot reach federation peer " + peer + ": " + e);
         }
      }
   }

   /**
    * Says who this instance is, learns who the peer is, and then reads the peer's frames until the
    * link closes.
    */
   private void serve(Socket socket) {
      Link link = null;
      try {
         DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
         // Both sides write their uuid before reading, so neither waits on the other. The TLS
         // handshake runs when this is first flushed, so a rejected certificate fails here while
         // link is still null.
         out.writeUTF(_instanceUuid);
         out.flush();
         DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
         link = new Link(socket, out, in.readUTF());
         _open.add(link);
         _links.put(link._peerUuid, link);
         // If stop ran during the handshake it may have missed this link; returning lets finally
         // close it.
         if (_stopped) {
            return;
         }
         if (_log.isInfoEnabled()) {
            _log.info("Federation peer " + link._peerUuid + " joined from " + socket.getRemoteSocketAddress());
         }
         while (true) {
            byte kind = in.readByte();
            int id = in.readInt();
            long number = in.readLong();
            // The length prefix sizes the buffer, and readFully then takes exactly that many
            // bytes.
            byte[] text = new byte[in.readInt()];
            in.readFully(text);
            if (kind == QUERY) {
               // Queries run on a pool thread so that this loop keeps reading, including answers
               // to this side's own queries.
               answer(link, id, number, new String(text, StandardCharsets.UTF_8));
            } else {
               // Removed so that each id completes at most once, and an id with no waiting future
               // is skipped. A number of 0 carries results; any other number marks a failure.
               CompletableFuture<String> answer = link._waiting.remove(id);
               if (answer == null) {
                  continue;
               } else if (number == 0) {
                  answer.complete(new String(text, StandardCharsets.UTF_8));
               } else {
                  answer.completeExceptionally(new IOException("the query failed there"));
               }
            }
         }
      } catch (IOException e) {
         if (_log.isInfoEnabled()) {
            _log.info("Federation link " + (link == null ? "with " + socket.getRemoteSocketAddress() + " refused"
                  : "to " + link._peerUuid + " closed") + ": " + e);
         }
      } finally {
         if (link == null) {
            try {
               socket.close();
            } catch (IOException e) {
               _log.debug("Closing federation link", e);
            }
         } else {
            // The two-argument remove leaves in place a newer link that has taken over this peer's
            // uuid.
            _links.remove(link._peerUuid, link);
            _open.remove(link);
            link.close();
         }
      }
   }

   /**
    * Runs a peer's query with the query service and sends back the results, or that it failed.
    */
   private void answer(final Link link, final int id, final long timeoutSeconds, final String xquery) {
      _executor.execute(new Runnable() {
         @Override
         public void run() {
            Query query = new QueryFactoryImpl().createQuery(xquery);
            query.setTimeout(timeoutSeconds);
            StringWriter results = new StringWriter();
            // The query's outcome decides the frame: on failure number 1 and empty text, otherwise
            // 0 and the written results.
            boolean failed = _service.runQuery(query, results).hasFailed();
            try {
               link.send(ANSWER, id, failed ? 1 : 0, failed ? "" : results.toString());
            } catch (IOException e) {
               _log.info("Cannot answer federation peer " + link._peerUuid + ": " + e);
            }
         }
      });
   }

   public void setPort(int port) {
      _port = port;
   }

   public void setInstanceUuid(String instanceUuid) {
      _instanceUuid = instanceUuid;
   }

   /**
    * @param service the query service that runs the queries of the peers (one that does not send
    *    them on to its own peers)
    */
   public void setService(Service service) {
      // Read by answer threads when a peer query arrives, so it must be set before then.
      _service = service;
   }
}
