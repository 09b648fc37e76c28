package com.vmware.vim.query.server.federation;

import com.vmware.vim.query.server.federation.exception.FederationException;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This data service's member of the federation of data services. It runs as a single node: it
 * starts and stops with the endpoint it is configured with, and has no link to the peers named
 * there, so the live peers it reports are none.
 */
public class Instance {
   private static final Log _log = LogFactory.getLog(Instance.class);

   public static class Config {
      private final Endpoint _endpoint = new Endpoint();

      public Endpoint getEndpoint() {
         return _endpoint;
      }
   }

   private final Config _config = new Config();
   private volatile boolean _stopped = true;

   public Config getConfig() {
      return _config;
   }

   public boolean isStopped() {
      return _stopped;
   }

   public void start() throws FederationException {
      _stopped = false;
      if (_log.isInfoEnabled()) {
         _log.info("Federation instance started at " + _config.getEndpoint().getExternalAddr()
               + " with configured peers " + _config.getEndpoint().getPeers());
      }
   }

   public void stop() throws FederationException {
      _stopped = true;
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
      return Collections.emptyList();
   }
}
