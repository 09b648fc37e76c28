package com.vmware.vim.query.server.provider;

import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;
import com.vmware.vim.query.server.store.Store;
import com.vmware.vim.query.server.store.exception.UnauthorizedException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * A provider whose changes are pulled as Atom feeds from its feed URI, with the client that
 * connect() logs in.
 */
public abstract class AbstractAtomPullProviderBase {
   protected HttpClient _client;
   /**
    * Whether the store records the generations of the documents' properties.
    */
   protected boolean _createProperty = true;
   /**
    * The generation of the last feed applied; -1 before the first.
    */
   protected long _generation = -1;
   protected Store _store;
   private ProviderConfiguration _config;

   public ProviderConfiguration getConfig() {
      return _config;
   }

   public void setConfig(ProviderConfiguration config) {
      _config = config;
   }

   protected void setHttpClient(HttpClient client) {
      _client = client;
   }

   /**
    * Logs in to the provider and sets the client.
    */
   public abstract void connect() throws UnauthorizedException;

   /**
    * Pulls the feed of the changes since the last generation applied, with query parameter
    * generation, and has the store apply it if its generation is another. Connects first if there
    * is no client; a request refused as unauthorized drops the client, so the next pull connects
    * again.
    */
   void pull() throws Exception {
      if (_client == null) {
         connect();
      }
      URI feedUri = _config.getProviderFeed();
      URI uri = URI.create(feedUri + (feedUri.getRawQuery() == null ? "?" : "&") + "generation=" + _generation);
      HttpResponse response = _client.execute(new HttpGet(uri));
      int status = response.getStatusLine().getStatusCode();
      if (status != HttpStatus.SC_OK) {
         EntityUtils.consume(response.getEntity());
         if (status == HttpStatus.SC_UNAUTHORIZED || status == HttpStatus.SC_FORBIDDEN) {
            _client = null;
         }
         throw new IOException("GET " + uri + ": " + response.getStatusLine());
      }
      VmomiAtomPullFeedImpl feed = new VmomiAtomPullFeedImpl(_client, _config, _createProperty, false);
      InputStream in = response.getEntity().getContent();
      try {
         feed.parse(in);
      } finally {
         in.close();
      }
      if (feed.getGeneration() != _generation) {
         _store.update(feed);
         _generation = feed.getGeneration();
      }
   }
}
