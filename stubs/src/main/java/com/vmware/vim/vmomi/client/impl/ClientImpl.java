// Stand-in for the SOAP framework's client, which no registry serves: builds a DefaultHttpClient
// from the HttpConfiguration and hands out the in-memory stand-ins of the outside servers as stubs.
// The stand-in of binding interface com.vmware.vim.binding.X.Y is com.vmware.vim.binding.impl.X.Y_Impl,
// made with this client and the object reference.
package com.vmware.vim.vmomi.client.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.HttpProtocolBinding;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;
import com.vmware.vim.vmomi.core.Future;

import java.net.Socket;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.ssl.PrivateKeyDetails;
import org.apache.http.ssl.PrivateKeyStrategy;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.TrustStrategy;

@SuppressWarnings("deprecation")
public class ClientImpl implements Client {
   private final URI _uri;
   private final Executor _executor;
   private final HttpConfigurationImpl _config;
   private final DefaultHttpClient _httpClient;

   public ClientImpl(URI uri, Executor executor, HttpConfiguration config) {
      _uri = uri;
      _executor = executor;
      _config = (HttpConfigurationImpl) config;
      _httpClient = createHttpClient();
   }

   private DefaultHttpClient createHttpClient() {
      SchemeRegistry schemes = new SchemeRegistry();
      schemes.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
      schemes.register(new Scheme("https", 443, new SSLSocketFactory(createSslContext(),
            SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER)));
      PoolingClientConnectionManager connections = new PoolingClientConnectionManager(schemes);
      if (_config.getMaxConnections() > 0) {
         connections.setMaxTotal(_config.getMaxConnections());
      }
      for (HttpConfigurationImpl.RouteLimit limit : _config.getRouteLimits()) {
         if (limit.max > 0) {
            HttpHost target = new HttpHost(limit.host, limit.port, _uri.getScheme());
            connections.setMaxPerRoute(new HttpRoute(target, null, "https".equals(_uri.getScheme())),
                                       limit.max);
         }
      }
      DefaultHttpClient client = new DefaultHttpClient(connections);
      HttpParams params = client.getParams();
      if (_config.getTimeoutMs() > 0) {
         HttpConnectionParams.setConnectionTimeout(params, _config.getTimeoutMs());
         HttpConnectionParams.setSoTimeout(params, _config.getTimeoutMs());
      }
      if (_config.getDefaultProxy() != null) {
         params.setParameter(ConnRoutePNames.DEFAULT_PROXY, _config.getDefaultProxy());
      }
      return client;
   }

   private SSLContext createSslContext() {
      try {
         SSLContextBuilder builder = new SSLContextBuilder();
         if (_config.getKeyStore() != null) {
            final String alias = _config.getKeyStoreConfig().getKeyAlias();
            String password = _config.getKeyStoreConfig().getKeyPassword();
            builder.loadKeyMaterial(_config.getKeyStore(),
                                    password == null ? null : password.toCharArray(),
                                    alias == null ? null : new PrivateKeyStrategy() {
                                       @Override
                                       public String chooseAlias(Map<String, PrivateKeyDetails> aliases,
                                                                 Socket socket) {
                                          return alias;
                                       }
                                    });
         }
         final ThumbprintVerifier verifier = _config.getThumbprintVerifier();
         if (verifier != null) {
            builder.loadTrustMaterial(null, new TrustStrategy() {
               @Override
               public boolean isTrusted(X509Certificate[] chain, String authType) {
                  return verifier.verify(thumbprint(chain[0]));
               }
            });
         }
         return builder.build();
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException(e);
      }
   }

   private static String thumbprint(X509Certificate cert) {
      try {
         StringBuilder hex = new StringBuilder();
         for (byte b : MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())) {
            hex.append(String.format("%02X", b));
         }
         return hex.toString();
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException(e);
      }
   }

   @Override
   public <T> T createStub(Class<T> type, ManagedObjectReference ref) {
      String name = type.getName().replace("com.vmware.vim.binding.", "com.vmware.vim.binding.impl.")
            + "_Impl";
      try {
         return type.cast(Class.forName(name)
                          .getConstructor(ClientImpl.class, ManagedObjectReference.class)
                          .newInstance(this, ref));
      } catch (ReflectiveOperationException e) {
         throw new IllegalArgumentException("No stand-in for " + type.getName(), e);
      }
   }

   @Override
   public Object getBinding() {
      return new HttpProtocolBinding() {
         @Override
         public Object getImpl() {
            return _httpClient;
         }
      };
   }

   @Override
   public void shutdown() {
      _httpClient.getConnectionManager().shutdown();
   }

   public URI getUri() {
      return _uri;
   }

   public HttpConfigurationImpl getConfiguration() {
      return _config;
   }

   public DefaultHttpClient getHttpClient() {
      return _httpClient;
   }

   /**
    * Runs an asynchronous call on the client's executor (in this thread when it has none) and
    * hands its result or failure to the future.
    */
   public <T> void call(final Callable<T> call, final Future<T> future) {
      Runnable task = new Runnable() {
         @Override
         public void run() {
            try {
               future.set(call.call());
            } catch (Exception e) {
               future.setException(e);
            }
         }
      };
      if (_executor != null) {
         _executor.execute(task);
      } else {
         task.run();
      }
   }
}
