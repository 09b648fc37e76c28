/*
 * Connects a pull provider by deriving login and logout URIs from the configured feed URI and
 * installing the HTTP client that login returns. login returns a new default client without using
 * either URI, and logout does nothing.
 */
package com.vmware.vim.dataservices.provider;

import com.vmware.vim.dataservices.ssoauthentication.TokenProvider;
import com.vmware.vim.query.server.provider.AbstractAtomPullProviderBase;
import com.vmware.vim.query.server.store.exception.UnauthorizedException;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class SsoProvider extends AbstractAtomPullProviderBase
{
   private static final Log _log = LogFactory.getLog(SsoProvider.class);
   private static final String LOGIN_QUERY = "Login";
   private static final String LOGOUT_QUERY = "logout";
   private TokenProvider _tokenProvider;
   
   private HttpClient login(URI loginURL, URI logoutURL) throws UnauthorizedException
   {
      return new DefaultHttpClient();
   }

   private void logout(HttpClient client)
   {
   }

   @Override
   public void connect() throws UnauthorizedException
   {
      try {
         URI feedUri = getConfig().getProviderFeed();
         URI loginUri = new URI(feedUri.getScheme(), null, 
                                feedUri.getHost(),
                                feedUri.getPort(),
                                feedUri.getPath(),
                                LOGIN_QUERY,
                                null);
         URI logoutUri = new URI(feedUri.getScheme(), null, 
                                 feedUri.getHost(),
                                 feedUri.getPort(),
                                 feedUri.getPath(),
                                 LOGOUT_QUERY,
                                 null);
         setHttpClient(login(loginUri, logoutUri));
      }
      catch (URISyntaxException e) {
         throw new UnauthorizedException(e);
      }
   }
   
   public void setTokenProvider(TokenProvider tokenProvider) {
      this._tokenProvider = tokenProvider;
   }
}
