/*
 * Logs in to the VC /sdk endpoint derived from the feed URI, with a username and password or with
 * a keystore certificate, and installs the resulting HTTP client for feed pulls. It then parses a
 * generated Atom feed into the store so that AuthorizationManager and ServiceDirectory objects
 * exist there. Certificate login reaches an internal tunnel URI through the VC HTTP proxy, reads
 * the session cookie, and puts it on a second client aimed at /sdk. An optional service-directory
 * fixer runs on the logged-in client. init must follow the keystore setters and precede connect
 * for certificate login.
 */
package com.vmware.vim.dataservices.provider;

import com.vmware.vim.binding.vim.ProxyService;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.version.version6;
import com.vmware.vim.binding.vim.version.version7;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.dataservices.provider.util.KeyStoreUtil;
import com.vmware.vim.dataservices.provider.util.ServiceDirectoryFixer;
import com.vmware.vim.dataservices.ssoauthentication.TokenProvider;
import com.vmware.vim.query.server.provider.AbstractAtomPullProviderBase;
import com.vmware.vim.query.server.provider.VmomiAtomPullFeedImpl;
import com.vmware.vim.query.server.store.exception.UnauthorizedException;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.HttpProtocolBinding;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;
import com.vmware.vim.vmomi.core.soap.impl.CalendarHelper;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.springframework.core.io.Resource;

/**
 * Handles logging in to VC (/sdk) and "syncing" the service directory
 * objects from VC into the store.
 */
public class VcProvider extends AbstractAtomPullProviderBase
{
   private static final Log _log = LogFactory.getLog(VcProvider.class);
   /**
    * Set once in the static block and shared by every stub this class creates.
    */
   private static ManagedObjectReference VCSVC_INSTANCE = new ManagedObjectReference();
   /**
    * Only reached through the proxy that loginWithCert sets up on the VC host.
    */
   private static final URI SDK_TUNNEL_URI = URI.create("https://sdkTunnel:8089/sdk/vimService");
   private static final String SOAP_SESSION_COOKIE = "vmware_soap_session";
   private String _userName;
   private String _password;
   private TokenProvider _tokenProvider;
   private KeyStore _keyStore;
   private Resource _ksPath;
   private String _ksPassword;
   private String _extName;
   private int _maxConnections;
   private int _maxConnectionsPerRoute;
   /**
    * Seconds; the default 300 becomes 300000 ms at login.
    */
   private int _timeoutSec = 300;
   private ServiceDirectoryFixer _sdFixer;
   
   static {
      VCSVC_INSTANCE.setType("ServiceInstance");
      VCSVC_INSTANCE.setValue("ServiceInstance");
   }
   
   /**
    * The keystore is loaded only when both path and password are set; otherwise it stays null and
    * login needs a username and password.
    */
   public void init() throws Exception
   {
      if (_ksPath != null && _ksPassword != null) {
         _keyStore = KeyStoreUtil.loadKeyStore(_ksPath.getInputStream(),
              _ksPassword);
      }
   }
   
   /**
    * A username and password take priority when a keystore is also configured.
    */
   private HttpClient login(URI sdkUri) throws UnauthorizedException
   {
      if (_userName != null && _password != null) {
         return loginWithPassword(sdkUri);
      } else if (_keyStore != null && _ksPassword != null) {
         return loginWithCert(sdkUri);
      } else {
         // Unchecked and not an UnauthorizedException, so connect does not wrap it.
         throw new IllegalStateException("username/password or keystore required");
      }
   }

   /**
    * Returns the Apache client under the vmomi binding, the same client whose cookies hold the
    * session that the login call made.
    */
   private HttpClient loginWithPassword(URI sdkUri) throws UnauthorizedException {
      Executor exe = Executors.newSingleThreadExecutor();
      HttpConfigurationImpl httpConfig = new HttpConfigurationImpl();
      
      /* Configure connections */
      httpConfig.setMaxConnections(_maxConnections);
      httpConfig.setMaxConnectionsPerRoute(
                           sdkUri.getHost(), sdkUri.getPort(), _maxConnectionsPerRoute);
      
      /* Configure authentication and timeouts */
      httpConfig.setTimeoutMs(_timeoutSec * 1000);
      httpConfig.setThumbprintVerifier(ThumbprintVerifier.Factory
            .createAllowFirstThumbprintVerifier());
      Client c = Client.Factory.createClient(sdkUri, version7.class, exe,
            httpConfig);
      
      try {
         ServiceInstance si = c.createStub(ServiceInstance.class, VCSVC_INSTANCE);
         SessionManager sm = c.createStub(SessionManager.class, si.getContent()
               .getSessionManager());
         sm.login(_userName, _password, null);
         
         // The fixer runs only after a successful login, using the same client.
         if(_sdFixer != null) {
            _sdFixer.fix(c);
         }
         
         HttpProtocolBinding binding = (HttpProtocolBinding) c.getBinding();
         return (HttpClient) binding.getImpl();
      } catch (Exception e) {
         if (_log.isErrorEnabled()) {
            _log.error("Cannot login: " + e);
         }
         // On success the client stays open because its HTTP client is returned; only failures
         // shut it down here.
         c.shutdown();
         throw new UnauthorizedException(e);
      }
   }

   /**
    * Uses a separate client with no login and the older version binding to read the proxy
    * service's HTTP port; the client is always shut down, and errors reach loginWithCert's catch.
    */
   private int getVcHttpPort(URI sdkUri) {
      Executor exe = Executors.newSingleThreadExecutor();
      HttpConfiguration httpConfig = HttpConfiguration.Factory.newInstance();
      httpConfig.setThumbprintVerifier(ThumbprintVerifier.Factory
            .createAllowFirstThumbprintVerifier());
      Client c = Client.Factory.createClient(sdkUri, version6.class, exe,
            httpConfig);
        
      try {
          ServiceInstance si = c.createStub(ServiceInstance.class, VCSVC_INSTANCE);

        ProxyService ps = c.createStub(ProxyService.class, si.retrieveInternalContent()
              .getProxyService());
        return ps.getHttpPort();
      } finally {
        c.shutdown();
      }
   }

   private HttpClient loginWithCert(URI sdkUri) throws UnauthorizedException {
      Client c = null;
      boolean authenticated = false;
      try {
         /* First login via ext auth to establish this connection */
         HttpConfigurationImpl httpConfig = new HttpConfigurationImpl();
         httpConfig.setKeyStore(_keyStore);
         // Uses the keystore's first alias; an empty keystore throws here and ends up as
         // UnauthorizedException.
         httpConfig.getKeyStoreConfig().setKeyAlias(_keyStore.aliases().nextElement());
         int httpPort = getVcHttpPort(sdkUri);
         // Requests to the tunnel URI go through a proxy on the VC host at the port read above.
         httpConfig.setDefaultProxy(sdkUri.getHost(), httpPort, "http");
         httpConfig.getKeyStoreConfig().setKeyPassword(_ksPassword);
         httpConfig.setThumbprintVerifier(ThumbprintVerifier.Factory
            .createAllowFirstThumbprintVerifier());
         Executor exe = Executors.newSingleThreadExecutor();
         c = Client.Factory.createClient(SDK_TUNNEL_URI, version7.class, exe,
            httpConfig);
         ServiceInstance si = c.createStub(ServiceInstance.class, VCSVC_INSTANCE);
         SessionManager sm = c.createStub(SessionManager.class, si.getContent()
            .getSessionManager());
         sm.loginExtensionByCertificate(_extName, null);
         // Set only after the login succeeds, so cleanup logs out only a session that exists.
         authenticated = true;

         /* Extract session cookie */
         HttpProtocolBinding binding = (HttpProtocolBinding) c.getBinding();
         DefaultHttpClient client = (DefaultHttpClient) binding.getImpl();
         CookieStore cookieStore = client.getCookieStore();
         Iterator<Cookie> it = cookieStore.getCookies().iterator();
         String session = null;
         while (it.hasNext()) {
            Cookie cookie = it.next();
            if (cookie.getName().equals(SOAP_SESSION_COOKIE)) {
               session = cookie.getValue();
               break;
            }
         }

         /* Shutdown this extension connection */
         c.shutdown();

         /* Create new VimService connection using session cookie */
         httpConfig = new HttpConfigurationImpl();

         /* Configure connections */
         httpConfig.setMaxConnections(_maxConnections);
         // The second client gets the same connection limits and timeout as password login, and
         // reuses the executor made for the tunnel client.
         httpConfig.setMaxConnectionsPerRoute(
                                    sdkUri.getHost(), sdkUri.getPort(), _maxConnectionsPerRoute);
         
         /* Configure authentication and timeouts */
         httpConfig.setTimeoutMs(_timeoutSec * 1000);
         httpConfig.setThumbprintVerifier(ThumbprintVerifier.Factory
            .createAllowFirstThumbprintVerifier());
         c = Client.Factory.createClient(sdkUri, version7.class, exe,
            httpConfig);
         
         /* Inject session cookie */
         binding = (HttpProtocolBinding) c.getBinding();
         client = (DefaultHttpClient) binding.getImpl();
         BasicClientCookie cookie = new BasicClientCookie(SOAP_SESSION_COOKIE,
            session);
         // Domain set to the /sdk host and path to root, so the cookie store sends the copied
         // session on every /sdk request.
         cookie.setDomain(sdkUri.getHost());
         cookie.setPath("/");
         client.getCookieStore().addCookie(cookie);
         
         if(_sdFixer != null) {
            _sdFixer.fix(c);
         }
         
         // The returned client already carries the copied session cookie, so feed pulls use that
         // session without logging in again.
         return client;
      } catch (Exception e) {
         if (_log.isErrorEnabled()) {
            _log.error("Cannot login: " + e);
         }
         if (c != null) {
            if (authenticated) {
               /* Log out of the authenticated session */
               logout(c);
            }
            c.shutdown();
         }
         throw new UnauthorizedException(e);
      }
   }

   /**
    * Every failure is swallowed so that cleanup can go on to shutdown and rethrow the original
    * error.
    */
   private void logout(Client c) {
      try
      {
         ServiceInstance si = c.createStub(ServiceInstance.class, VCSVC_INSTANCE);
         SessionManager sm = c.createStub(SessionManager.class,
              si.getContent().getSessionManager());
         sm.logout();
      } 
      catch (Exception e) {
         /* Logout is best effort */
      }
   }

   @Override
   public void connect() throws UnauthorizedException
   {
      try {
         URI atomUri = getConfig().getProviderFeed();
         URI sdkUri = new URI(atomUri.getScheme(), null, 
                                atomUri.getHost(),
                                atomUri.getPort(),
                                "/sdk",
                                null, null);
         // Login comes first because the sync builds its feed on the client installed here.
         setHttpClient(login(sdkUri));
         syncADAMObjects();
      }
      catch (URISyntaxException e) {
         throw new UnauthorizedException(e);
      }
   }
   
   /**
    * Format arguments: %1$s the provider UUID, %2$s the timestamp, %3$s the generation; each of
    * the two entries is marked as a create.
    */
   private static final String SYNC_ADAM_OBJECTS_FEED = 
      "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
      "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:qs=\"urn:vmware:queryservice\">\n" +
      "  <title>FakeFeed</title>\n" +
      "  <id>%1$s</id>\n" +
      "  <updated>%2$s</updated>\n" +
      "  <qs:generation>%3$s</qs:generation>\n" +
      "  <entry>\n" +
      "    <title>urn:vmomi:AuthorizationManager:AuthorizationManager:%1$s</title>\n" +
      "    <id>urn:vmomi:AuthorizationManager:AuthorizationManager:%1$s</id>\n" +
      "    <updated>%2$s</updated>\n" +
      "    <link href=\"/qs/N2R?urn:vmomi:AuthorizationManager:AuthorizationManager:%1$s\"/>\n" +
      "    <qs:changekind>create</qs:changekind>\n" +
      "    <qs:generation>%3$s</qs:generation>\n" +
      "  </entry>" +
      "  <entry>\n" +
      "    <title>urn:vmomi:ServiceDirectory:ServiceDirectory:%1$s</title>\n" +
      "    <id>urn:vmomi:ServiceDirectory:ServiceDirectory:%1$s</id>\n" +
      "    <updated>%2$s</updated>\n" +
      "    <link href=\"/qs/N2R?urn:vmomi:ServiceDirectory:ServiceDirectory:%1$s\"/>\n" +
      "    <qs:changekind>create</qs:changekind>\n" +
      "    <qs:generation>%3$s</qs:generation>\n" +
      "  </entry>" +
      "</feed>";
   
   private void syncADAMObjects()
   {
      try {
         if (_log.isInfoEnabled()) {
            _log.info("ADAM object sync starting");
         }
         
         // _client, _createProperty, _generation and _store are not declared here and come from
         // the base class; _client is the one connect just installed.
         VmomiAtomPullFeedImpl feed = 
            new VmomiAtomPullFeedImpl(_client, getConfig(), _createProperty, true);
         
         /*
          * A fake feed is used to create the AuthorizationManager and
          * ServiceDirectory objects in the store.
          */
         String id = getConfig().getProviderUuid();
         // A negative generation is clamped, so -1 becomes 0.
         long gen = _generation < 0 ? 0 : _generation;
         // Current time in xsd dateTime form, used for the feed and both entries.
         String time = CalendarHelper.formatXsdDateTime(Calendar.getInstance());
         String feedString = String.format(SYNC_ADAM_OBJECTS_FEED, id, time, 
                                           gen);
         
         ByteArrayInputStream bis = new ByteArrayInputStream(feedString.getBytes());
         feed.parse(bis);
         // The parsed feed is applied to the store as one update.
         _store.update(feed);
         
         if (_log.isInfoEnabled()) {
            _log.info("ADAM object sync complete");
         }
      }
      catch (Exception e) {
         if(_log.isErrorEnabled()) {
            _log.error("Error syncing Service Directory: " + e);
         }
         // Without the client the next pull connects, and so syncs, again.
         setHttpClient(null);
         // Unchecked, so it passes through connect, which only catches URISyntaxException.
         throw new IllegalStateException("ADAM object sync failed", e);
      }
   }
   
   public void setUserName(String userName) {
      this._userName = userName;
   }
   
   public void setPassword(String password) {
      this._password = password;
   }
   
   public void setExtensionName(String extName) {
      this._extName = extName;
   }
   
   public void setKeyStorePath(Resource path) {
      this._ksPath = path;
   }

   public void setKeyStorePassword(String password) {
      this._ksPassword = password;
   }
   
   public void setMaxConnectionsPerRoute(int maxConnectionsPerRoute) {
      this._maxConnectionsPerRoute = maxConnectionsPerRoute;
   }
   
   public void setMaxConnections(int maxConnections) {
      this._maxConnections = maxConnections;
   }
   
   public void setServiceDirectoryFixer(ServiceDirectoryFixer sdFixer) {
      this._sdFixer = sdFixer;
   }
   
   /**
    * Value in seconds
    */
   public void setTimeout(int timeout) {
      // Read only when a login builds its configuration, so a change affects later logins only.
      _timeoutSec = timeout;
   }
   
   public void setTokenProvider(TokenProvider tokenProvider) {
      this._tokenProvider = tokenProvider;
   }
}
