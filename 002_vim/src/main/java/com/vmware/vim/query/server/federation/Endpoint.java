package com.vmware.vim.query.server.federation;

import java.util.List;
import java.util.Map;

/**
 * Where the federation instance listens, how peers reach it, its settings (Auth.keyStorePath,
 * Auth.keyStorePassword, Auth.keyPassword, Auth.keyStoreType) and the peers it is to join, each as
 * "ip[port]".
 */
public class Endpoint {
   private String _bindAddr;
   private String _externalAddr;
   private Map<String, String> _configParams;
   private List<String> _peers;

   public String getBindAddr() {
      return _bindAddr;
   }

   public void setBindAddr(String bindAddr) {
      _bindAddr = bindAddr;
   }

   public String getExternalAddr() {
      return _externalAddr;
   }

   public void setExternalAddr(String externalAddr) {
      _externalAddr = externalAddr;
   }

   public Map<String, String> getConfigParams() {
      return _configParams;
   }

   public void setConfigParams(Map<String, String> configParams) {
      _configParams = configParams;
   }

   public List<String> getPeers() {
      return _peers;
   }

   public void setPeers(List<String> peers) {
      _peers = peers;
   }
}
