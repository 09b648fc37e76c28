package com.vmware.vim.dataservices.federation;

import com.ctc.wstx.stax.WstxInputFactory;
import com.vmware.vim.dataservices.vcplatform.impl.NetAddressUtil;
import com.vmware.vim.query.server.federation.Endpoint;
import com.vmware.vim.query.server.federation.Instance;
import com.vmware.vim.query.server.federation.exception.FederationException;
import com.vmware.vim.query.server.query.ExecutionStatus;
import com.vmware.vim.query.server.query.Query;
import com.vmware.vim.query.server.query.QueryFactory;
import com.vmware.vim.query.server.query.Service;
import com.vmware.vim.query.server.query.impl.QueryFactoryImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;

/**
 * This class checks whether the configuration of the federation service needs
 * to be updated based on the results of querying the service directory for
 * data service information.
 */
public class FederationReconfigurator {
   private static final Log _log = LogFactory.getLog(FederationReconfigurator.class);

   private static final String GET_FED_PORT_METHOD =
      "%s/Login/?action=getFederationLoginPort";

   private static final String PEER_FORMAT = "%s[%s]";
   
   private static final long MIN_DELAY = 5000;

   private static final String PEER_DELIMIT = "peer==";
   private static final String TEST_QUERY =
      "declare function local:serviceUuid() as xs:string external;\n" +
      "fn:concat(\"" + PEER_DELIMIT + "\",local:serviceUuid())";
   // Number of peer checks between two test queries.
   private static final int QUERY_SKIP_COUNT = 3;
   private static final int MAX_QUERY_FAIL_COUNT = 3;
   private static final long TEST_QUERY_TIMEOUT_SEC = 10;

   private String _myInstanceGuid;
   private Instance _fedInstance;
   private org.springframework.core.io.Resource _keyStorePath;
   private String _keyStorePwd;
   private String _keyPwd;
   private String _bindAddr;
   private String _externalAddr;

   private WstxInputFactory _factory = new WstxInputFactory();
   {
      _factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
      _factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
   }

   private volatile HashMap<String,String> _reachablePeerCache = new HashMap<String,String>();

   // Variables related to testing reported peers
   private Service _service;
   private QueryFactory _qf = new QueryFactoryImpl();
   private int _consecutiveQueryFailCnt = 0;
   private int _skipCount = QUERY_SKIP_COUNT;

   /**
    * Initialize federation reconfigurer.
    * 
    * @throws IOException if initialization fails.
    */
   public void init() throws IOException {
      configureAuth(_fedInstance);
   }

   /**
    * Sets additional federationmanager configuration.
    */
   private void configureAuth(final Instance fedInstance) throws IOException {
      Endpoint ep = fedInstance.getConfig().getEndpoint();
      HashMap<String,String> fedConfig = new HashMap<String,String>(3);
      fedConfig.put("Auth.keyStorePath",_keyStorePath.getFile().getAbsolutePath());
      fedConfig.put("Auth.keyStorePassword",_keyStorePwd);
      fedConfig.put("Auth.keyPassword",_keyPwd);
      fedConfig.put("Auth.keyStoreType","PKCS12");

      if (_bindAddr == null) {
         ep.setBindAddr("0.0.0.0");
      } else {
         ep.setBindAddr(_bindAddr);
      }

      if (_externalAddr == null) {
         ep.setExternalAddr(NetAddressUtil.getHostAddress());
      } else {
         ep.setExternalAddr(_externalAddr);
      }

      ep.setConfigParams(fedConfig);
      if (_log.isInfoEnabled()) {
         _log.info("Federation authentication configuration complete");
      }
   }

   /**
    * Checks whether the metadata service needs to be reconfigured (i.e. if a
    * DS has joined or left the federation) and then reconfigures it if
    * necessary. Only DSs that are reachable from this node will be part of
    * the federation.
    *
    * @param dsInfo
    *           List of data service information
    */
   public void handlePeerUpdate(List<ServiceDirectoryPeerProvider.DataServiceInfo> dsInfo, boolean isRestart) {
      if (_log.isInfoEnabled()) {
         _log.info("Checking/updating federation configuration");
      }

      int previousPeerCount = 0;
      if (_reachablePeerCache != null) {
         previousPeerCount = _reachablePeerCache.size();
      }

      List<String> reachablePeerIds = new LinkedList<String>();
      List<String> reachablePeerUrls = new LinkedList<String>();
      getReachablePeers(dsInfo,reachablePeerUrls,reachablePeerIds);

      if (reachablePeerUrls.size() == 0) {
         if (previousPeerCount > 0) {
            _log.info("No peers reachable - Stopping Federation instance.");
            stopFederation();
         } else {
            if (_log.isInfoEnabled()) {
               _log.info("No peers reachable - skipping reconfiguration.");
            }
         }
         return;
      }

      if (isConfiguredWithPeers(reachablePeerUrls)) {
         if (_log.isInfoEnabled()) {
            _log.info("Skipping restart as we are configured correctly.");
         }
         // There is no need to restart currently configured peers.
         return;
      }

      if (isRestart) {
         stopFederation();
      }
      _fedInstance.getConfig().getEndpoint().setPeers(reachablePeerUrls);
      boolean started = startFederation();
      if (!started) {
         if (_log.isWarnEnabled()) {
            _log.warn("Unable to start federation");
         }
         return;
      }

      if (_log.isInfoEnabled()) {
         // wait minimum time period for reported peers to be updated
         try {
            Thread.sleep(MIN_DELAY);
         } catch (InterruptedException e) {
            _log.error(e);
         }
         if (!isRunningWithAllPeers(reachablePeerIds)) {
            _log.info("Federation configuration has not converged yet.");
         } else {
            _log.info("Federation configuration converged.");
         }
      }
   }

   /**
    * This method attempts to check if we can actually connect to these peers,
    * and if they are available, we populate a map to report configured peers.
    * @param dsInfo
    * @param reachablePeerUrls
    * @param reachableIds
    */
   private void getReachablePeers(List<ServiceDirectoryPeerProvider.DataServiceInfo> dsInfo,
                                  List<String> reachablePeerUrls,
                                  List<String> reachableIds) {
      if (_fedInstance == null) {
         if (_log.isInfoEnabled()) {
            _log.info("No federation instance configured or not initialized yet.");
         }
         return;
      }

      List<String> linkedIds;
      try {
         linkedIds = getFederationPeers();
      } catch (FederationException e) {
         linkedIds = new LinkedList<String>();
      }
      HashMap<String,String> newPeerCache = new HashMap<String,String>();
      for (ServiceDirectoryPeerProvider.DataServiceInfo info: dsInfo) {
         if (info.getInstanceId().equals(_myInstanceGuid)) {
            continue;
         }
         String id = info.getInstanceId();
         if (_reachablePeerCache.containsKey(id) && linkedIds.contains(id)) {
            // we have previously made the call successfully for this id, and the
            // peer is linked to our federation instance now.  return the value we
            // have stored and move on.  A peer that is not linked is asked again,
            // so that a stopped peer is no longer counted as reachable.
            String fedUrl = _reachablePeerCache.get(id);
            reachablePeerUrls.add(fedUrl);
            reachableIds.add(id);
            newPeerCache.put(id,fedUrl);
            continue;
         }
         String url = info.getDsUrl();
         if (url == null) {
            continue;
         }

         try {
            URI uri = new URI(url);
            String fedPeer = getPeerFromDsUrl(uri, info.getCert());
            if (fedPeer == null) {
               continue;
            }
            if (_log.isInfoEnabled()) {
               _log.info("Adding peer: " + fedPeer);
            }
            reachablePeerUrls.add(fedPeer);
            reachableIds.add(id);
            newPeerCache.put(id,fedPeer);
         } catch (URISyntaxException e) {
            if (_log.isInfoEnabled()) {
               _log.info("Peer URL for " + info.getInstanceId() +
                         " malformed:" + url);
            }
         }
      }
      // To expire old values, just re-assign - note that in some
      // literature this is called the 'Copy on Write' pattern:
      _reachablePeerCache = newPeerCache;
   }

   /**
    * Test whether we are configured with the passed peerUrls.
    *
    * @param peerUrls list of peer urls.
    * @return true if we are configured with these peers, false if the list of peers
    * is corrupt.
    */
   private boolean isConfiguredWithPeers(final List<String> peerUrls) {
      List<String> configuredPeers = _fedInstance.getConfig().getEndpoint().getPeers();

      if (_fedInstance.isStopped() || configuredPeers == null) {
         return false;
      } else {

         if (_log.isDebugEnabled()) {
            _log.debug("Configured peers: " + configuredPeers);
            _log.debug("Reachable peers: " + peerUrls);
         }
         if (!configuredPeers.equals(peerUrls)) {
            return false;
         }

         // Now count down for testing Federation Service status through a test query
         if (--_skipCount == 0) {
            _skipCount = QUERY_SKIP_COUNT;
            final boolean qResult = runTestQuery();
            // If the result is negative, then increase the current query failure count
            _consecutiveQueryFailCnt = qResult ? 0 : _consecutiveQueryFailCnt + 1;
            if (_log.isDebugEnabled()) {
               _log.debug("Federation test query execution yielded: " + qResult);
            }
            if (_consecutiveQueryFailCnt == MAX_QUERY_FAIL_COUNT) {
               // Reset the current consecutive failure count and return negative result, so
               // that the node gets restarted.
               _consecutiveQueryFailCnt = 0;
               if (_log.isWarnEnabled()) {
                  _log.warn("Query cannot reach reported set of peers. Restarting this node.");
               }
               return false;
            }
         }
         return true;
      }
   }

   /**
    * Test whether the service can run the test query correctly.
    * 
    * @return true if query can run successfully, false otherwise
    */
   private boolean runTestQuery() {
      final StringWriter writer = new StringWriter();
      try {
         final Query q = _qf.createQuery(TEST_QUERY);
         q.setTimeout(TEST_QUERY_TIMEOUT_SEC);
         final ExecutionStatus status = _service.runQuery(q, writer);
         if (status.hasFailed()) {
            return false;
         }
         final String resp = writer.toString();
         if (_log.isDebugEnabled()) {
            _log.debug("Got test query response: " + resp);
         }
         final String[] peerList = resp.split(PEER_DELIMIT);
         boolean result = false;
         try {
            final List<String> peers = getFederationPeers();
            if (peers.size() <= peerList.length - 1) {
               result = true;
            } else {
               result = false;
            }
         } catch (FederationException e) {
            if (_log.isErrorEnabled()) {
               _log.error(e);
            }
         }
         return result;
      } finally {
         try {
            writer.close();
         } catch (IOException e) {
            if (_log.isErrorEnabled()) {
               _log.error("Error closing writer: ", e);
            }
         }
      }
   }

   /**
    * Test whether we are actually running with all the peers we believe we are.
    *
    * @param reachablePeers list of peer ids which are validated as being responsive
    * @return true when we are running with tose peers, false if the peer list is corrupt.
    */
   private boolean isRunningWithAllPeers(final List<String> reachablePeers) {


      try {
         final List<String> fedPeers = getFederationPeers();

         if (_log.isInfoEnabled()) {
            _log.info("Federation peers: " + fedPeers);
            _log.info("Actual reachable peers: " + reachablePeers);
         }
         return fedPeers.containsAll(reachablePeers);
      } catch (FederationException e) {
         if (_log.isErrorEnabled()) {
            _log.error(e);
         }
         return false;
      }
   }

   private void stopFederation() {
      try {
         _fedInstance.stop();
      } catch (FederationException e) {
         if (_log.isErrorEnabled()) {
            _log.error(e);
         }
         return;
      }
      try {
         Thread.sleep(MIN_DELAY);
      } catch (InterruptedException e) {
         if (_log.isDebugEnabled()) {
            _log.debug("Interrupted in sleep:" + e);
         }
      }
   }

   private boolean startFederation() {
      try {
         _fedInstance.start();
      } catch (FederationException e) {
         if (_log.isErrorEnabled()) {
            _log.error(e);
         }
         return false;
      }
      try {
         Thread.sleep(MIN_DELAY);
      } catch (InterruptedException e) {
         if (_log.isDebugEnabled()) {
            _log.debug("Interrupted in wait ",e);
         }
      }
      return !_fedInstance.isStopped();
   }

   /**
    * Get the federation peer address for a given DS URL. This involves calling the
    * getFederationLoginPort method over the passed in URL, and constructing a
    * format url such as:
    * 
    * host[port]
    */
   private String getPeerFromDsUrl(URI uri, X509Certificate cert) {
      String uriString = uri.toString();
      DefaultHttpClient client = getDefaultClient(cert);
      String requestUri = String.format(GET_FED_PORT_METHOD,uriString);
      HttpGet getMethod = new HttpGet(requestUri);
      HttpEntity entity = null;
      try {
         HttpResponse resp = client.execute(getMethod);
         if (resp.getStatusLine().getStatusCode() != 200) {
            if (_log.isInfoEnabled()) {
               _log.info("Error connecting to peer:" + 
                         resp.getStatusLine().getReasonPhrase() + " status code:" + 
                         resp.getStatusLine().getStatusCode());
            }
            return null;
         }
         entity = resp.getEntity();
         if (entity == null) {
            return null;
         }
         String gotFedPort = readPort(entity);
         if (gotFedPort == null) {
            return null;
         }
         // finally, return the host and port of the peer in the correct format.
         String host = getFirstResolvingIpAddr(uri.getHost());
         if (host == null) {
            return null;
         }
         return String.format(PEER_FORMAT,host,gotFedPort);
      } catch (IOException e) {
         if (_log.isInfoEnabled()) {
            _log.info("Error connecting to peer:" + uri +
                      " reason: " + e.toString());
         }
         return null;
      } finally {
         client.getConnectionManager().shutdown();
         if (entity != null) {
            try {
               entity.consumeContent();
            } catch (IOException e) {
               if (_log.isErrorEnabled()) {
                  _log.error(e);
               }
            }
         }
      }
   }

   /**
    * Get the first IP address for the passed in host that resolves.
    *
    * @return null if an address cannot be found.
    */
   private String getFirstResolvingIpAddr(final String host) {
      InetAddress[] addrs = new InetAddress[0];
      try {
         addrs = InetAddress.getAllByName(host);
      } catch (UnknownHostException e) {
         if (_log.isErrorEnabled()) {
            _log.error("Error resolving address: +" + host, e);
         }
      }
      if (addrs.length < 1) {
         if (_log.isDebugEnabled()) {
            _log.debug("Found no matching IP addresses for host: " + host);
         }
         return null;
      }
      if (addrs.length > 1) {
         if (_log.isDebugEnabled()) {
            _log.debug("Found more than one matching IP address for host: " + host);
         }
      }
      final InetAddress addr = addrs[0];
      if (_log.isDebugEnabled()) {
         _log.debug("Using address: " + addr);
      }
      return addr.getHostAddress();
   }


   private List<String> getFederationPeers() throws FederationException {
      return new LinkedList<String>(_fedInstance.getPeers());
   }

   private static DefaultHttpClient getDefaultClient(X509Certificate cert) {
      SSLContext sslContext = createSSLContext(cert);
      SSLSocketFactory factory = new SSLSocketFactory(sslContext);
      // The peer must show the certificate that the service directory lists for it, which
      // checks its identity; the host in its URL need not be a name in that certificate.
      factory.setHostnameVerifier(new AllowAllHostnameVerifier());
      BasicHttpParams params = new BasicHttpParams();
      SchemeRegistry registry = new SchemeRegistry();
      registry.register(new Scheme("http",PlainSocketFactory.getSocketFactory(),80));
      registry.register(new Scheme("https",factory,443));
      SingleClientConnManager mgr = 
         new SingleClientConnManager(params,registry);
      return new DefaultHttpClient(mgr, params);
   }

   private static SSLContext createSSLContext(final X509Certificate cert) {
      final X509TrustManager trustManager = new X509TrustManager() {
         public void checkClientTrusted(X509Certificate[] chain, String authType) {}
         public void checkServerTrusted(X509Certificate[] chain, String authType)
               throws CertificateException {
            if (!chain[0].equals(cert)) {
               throw new CertificateException("Certificate of " + chain[0].getSubjectX500Principal()
                     + " is not the one the service directory lists");
            }
         }
         public X509Certificate[] getAcceptedIssuers() {
            return null;
         }
      };
      SSLContext sslContext;
      try {
         sslContext = SSLContext.getInstance("TLSv1.2");
         sslContext.init(null, new TrustManager[] {trustManager}, null);
         return sslContext;
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalStateException(e);
      } catch (KeyManagementException e) {
         throw new IllegalStateException(e);
      }
   }

   /**
    * Read the federation endpoint port from the given entity. Looks for
    * the port element in the urn:vmware:queryservice namespace, and returns it's 
    * content.
    * 
    * @param entity response entity to read the port from
    * @return port that the data service federation endpoint is listening on.
    */
   private String readPort(final HttpEntity entity) {
      if (entity == null) {
         return null;
      }
      XMLEventReader reader = null;
      try {
         InputStream stream = entity.getContent();
         reader = _factory.createXMLEventReader(stream);
         String port = null;
         while (reader.hasNext()) {
            XMLEvent evt = reader.nextEvent();
            if (evt.isStartElement()) {
               StartElement element = evt.asStartElement();
               if (element.getName().equals(new QName("urn:vmware:queryservice","port"))) {
                  port = readCharacterContent(reader);
                  if (_log.isDebugEnabled()) {
                     _log.debug("Got port:" + port);
                  }
               } else if (element.getName().equals(new QName("urn:vmware:queryservice","version"))) {
                  String version = readCharacterContent(reader);
                  if (_log.isDebugEnabled()) {
                     _log.debug("Got version:" + version);
                  }
               }
            }
         }
         return port;
      } catch (IOException e) {
         if (_log.isErrorEnabled()) {
            _log.error(e);
         }
      } catch (XMLStreamException e) {
         if (_log.isErrorEnabled()) {
            _log.error(e);
         }
      } finally {
         if (reader != null) {
            try {
               reader.close();
            } catch (XMLStreamException e) {
               if (_log.isDebugEnabled()) {
                  _log.debug("Exception closing reader:", e);
               }
            }
         }
      }
      return null;
   }

   /**
    * Read character content from the current element in the XML event stream.
    * 
    * @param reader event reader for an XML document
    * @throws XMLStreamException if reading from the reader fails.
    */
   private String readCharacterContent(final XMLEventReader reader) throws XMLStreamException {
      while (reader.hasNext()) {
         XMLEvent evt2 = reader.nextEvent();
         if (evt2.isCharacters()) {
            final String data = evt2.asCharacters().getData();
            return data;
         }
      }
      return null;
   }

   /**
    * @param keyStorePath Path to key store file.
    */
   public void setKeyStorePath(org.springframework.core.io.Resource keyStorePath) {
      _keyStorePath = keyStorePath;
   }

   /**
    * @param keyStorePwd Key store password.
    */
   public void setKeyStorePwd(String keyStorePwd) {
      _keyStorePwd = keyStorePwd;
   }

   /**
    * @param keyPwd Key pair password.
    */
   public void setKeyPwd(String keyPwd) {
      _keyPwd = keyPwd;
   }

   /**
    * @param instanceUuid Data Service instance UUID.
    */
   public void setInstanceUuid(final String instanceUuid) {
      _myInstanceGuid = instanceUuid;
   }

   /**
    * @param fedInstance Federation Instance.
    */
   public void setFederationInstance(Instance fedInstance) {
      _fedInstance = fedInstance;
   }

   /**
    * @param service Data service. This is necessary for running test queries
    * to verify that peers are operating correctly.
    */
   public void setService(final Service service) {
      _service = service;
   }

   /**
    * @param bindAddr Address to bind federation manager to.
    */
   public void setBindAddress(String bindAddr) {
      _bindAddr = bindAddr;
   }

   /**
    * @param extAddr External address to register with federation manager
    *   metadata service.
    */
   public void setExternalAddress(String extAddr) {
      _externalAddr = extAddr;
   }
}
