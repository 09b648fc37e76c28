/*
 * Finds inventory-service entries in the store's service directory, parses each entry's
 * certificate, and keeps two maps: certificates by thumbprint, and peer details keyed by instance
 * UUID. init prepares the query, runs one pass at once, and registers this object as the
 * process-wide certificate provider. It then schedules a repeating refresh on one thread, and each
 * refresh hands the peer list to the reconfigurator. Each pass builds new maps and swaps them in
 * through volatile fields, so readers never see a half-filled map. The store, session pool and
 * reconfigurator setters must be called before init.
 */
package com.vmware.vim.dataservices.federation;

import com.vmware.vim.query.server.authentication.CertificateInjector;
import com.vmware.vim.query.server.federation.auth.AuthException;
import com.vmware.vim.query.server.federation.auth.CertUtil;
import com.vmware.vim.query.server.federation.auth.CertificateProvider;
import com.vmware.vim.query.server.federation.auth.CertificateProviderSingleton;
import com.vmware.vim.query.server.store.PreparedQuery;
import com.vmware.vim.query.server.store.QueryResultIterator;
import com.vmware.vim.query.server.store.SessionPool;
import com.vmware.vim.query.server.store.Store;
import com.vmware.vim.query.server.store.exception.QueryException;
import com.vmware.vim.query.server.store.exception.StoreException;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Collects certificates and DS URLs from the service directory in the store
 * and periodically refreshes them, notifying the federation reconfigurator
 * of the current set of peers.
 */
public class ServiceDirectoryPeerProvider implements CertificateProvider
{
   private static final Log _log = LogFactory.getLog(ServiceDirectoryPeerProvider.class);
   /**
    * Seconds to wait before the first scheduled refresh and between the end of one refresh and the
    * start of the next.
    */
   private static final long DELAY = 30;
   /**
    * Selects service elements whose instanceName contains the inventory-service marker; checkPeers
    * then reads their instanceUuid, url and certificate children.
    */
   private static final String XQUERY_SERVICE_DIRECTORY = 
   "declare namespace vim25 = \"urn:vim25\";\n" + 
   "let $services := //vim25:ServiceDirectory/vim25:service[contains(vim25:instanceName, \"VSPHERE-INVENTORY-SERVICE\")]" + 
   "\n\nreturn ($services)";
   private static final String XQUERY_SERVICE_DIRECTORY_NAME = "ServiceDirectoryPeerProvider";
   
   /**
    * With a single thread, scheduled refreshes never overlap one another.
    */
   private ScheduledExecutorService _exec = Executors.newScheduledThreadPool(1);
   private Store _store;
   private SessionPool _sessionPool;
   private PreparedQuery _serviceDirectoryQuery;
   /**
    * Never changed after it is published; checkPeers replaces it with a new map, and the volatile
    * write makes that map visible to getCertificate callers on other threads.
    */
   private volatile HashMap<Thumbprint, X509Certificate> _certsByThumbprint = new HashMap<Thumbprint, X509Certificate>();
   /**
    * Keyed by instance UUID, so a later entry with the same UUID replaces an earlier one within a
    * pass.
    */
   private volatile HashMap<String, DataServiceInfo> _dataServiceInfo = new HashMap<String, DataServiceInfo>();
   private FederationReconfigurator _reconfigurator;
   
   /* Used to update trusted certs */
   private CertificateInjector _certInjector;
   
   /**
    * Fields are set directly by checkPeers, which never stores an entry with a null instance id,
    * so compareTo cannot meet a null id there.
    */
   class DataServiceInfo implements Comparable<DataServiceInfo>
   {
      private X509Certificate _cert;
      private Thumbprint _thumbprint;
      private String _instanceId;
      private String _dsUrl;

      public X509Certificate getCert() {
         return _cert;
      }

      public Thumbprint getThumbprint() {
         return _thumbprint;
      }

      public String getInstanceId() {
         return _instanceId;
      }

      public String getDsUrl() {
         return _dsUrl;
      }

      @Override
      public int compareTo(DataServiceInfo dataServiceInfo) {
         // Plain lexicographic order of the UUID strings.
         return _instanceId.compareTo(dataServiceInfo.getInstanceId());
      }
   }
   
   public void setWatcher(FederationReconfigurator reconfigurator) {
      this._reconfigurator = reconfigurator;
   }
   
   public void setStore(Store store) {
      this._store = store;
   }
   
   public void setSessionPool(SessionPool pool) {
      this._sessionPool = pool;
   }
   
   public void setCertInjector(CertificateInjector certInjector) {
      _certInjector = certInjector;
   }
   
   public void init() throws AuthException
   {
      try
      {
         _serviceDirectoryQuery = 
            _store.createPreparedQuery(XQUERY_SERVICE_DIRECTORY, XQUERY_SERVICE_DIRECTORY_NAME);
         
         // Runs synchronously so the maps are filled before this provider is registered or
         // scheduled.
         checkPeers();
         int initialPeerSize = _dataServiceInfo.size();
         
         CertificateProviderSingleton.setInstance(this);
         
         // With zero or one peer no initial update is sent; the scheduled task sends one on every
         // run whatever the count, passing true where this call passes false.
         if (initialPeerSize > 1) {
            _reconfigurator.handlePeerUpdate(getDataServiceInfo(), false);
         }
         
         _exec.scheduleWithFixedDelay(new Runnable() {

            @Override
            public void run()
            {
               // Throwable is caught because an exception escaping a scheduled task would stop all
               // of its later runs.
               try {
                  checkPeers();
                  _reconfigurator.handlePeerUpdate(getDataServiceInfo(), true);
               } catch (Throwable t) {
                  if (_log.isErrorEnabled()) {
                     _log.error(
                          "Caught unexpected exception:", t);
                  }
               }
            } }, DELAY, DELAY, TimeUnit.SECONDS);
      }
      catch (Exception e) {
         // Scheduling is the last step, so if this is thrown no refresh has been scheduled.
         throw new AuthException(e);
      }
   }
   
   public void shutdown()
   {
      // Stops further refreshes; a refresh already running may still finish.
      _exec.shutdown();
   }
   
   @Override
   public X509Certificate getCertificate(Thumbprint thumbprint) {
      // Returns null for an unknown thumbprint; the lookup reads whichever map the latest pass
      // published.
      return _certsByThumbprint.get(thumbprint);
   }
   
   public LinkedList<DataServiceInfo> getDataServiceInfo() {
      // A fresh copy the caller may change; its order follows HashMap iteration, not compareTo.
      return new LinkedList<DataServiceInfo>(_dataServiceInfo.values());
   }
   
   private void checkPeers()
   {
      // Both maps are local until the end of the pass, so a failure part way leaves the previously
      // published maps in place.
      HashMap<String, DataServiceInfo> dataServiceInfo =
            new HashMap<String, DataServiceInfo>();
      HashMap<Thumbprint, X509Certificate> certsByThumbprint =
         new HashMap<Thumbprint, X509Certificate>();
      
      QueryResultIterator it = null;
      
      try {
         CertificateFactory cf = CertificateFactory.getInstance("X.509");
         it = _store.query(_serviceDirectoryQuery, null, null, _sessionPool);
         
         // An entry with no UUID, URL element or certificate is skipped, and so is one whose
         // certificate text is empty.
         while (it.hasNext()) {
            MinetraXQueryValueIf val = (MinetraXQueryValueIf) it.next();
            MinetraNodeIf service = val.asNode();
            
            MinetraElementIf instanceNode = service.
               getFirstChildElementByNameNS("instanceUuid", "urn:vim25");
            if(instanceNode == null) {
               continue;
            }
            String instanceId = instanceNode.getTextContent();
            if(instanceId == null) {
               continue;
            }
            
            MinetraElementIf dsUrl = service.
               getFirstChildElementByNameNS("url", "urn:vim25");
            if(dsUrl == null) {
               continue;
            }
            String url = dsUrl.getTextContent();
            
            MinetraElementIf certificateNode = service.
               getFirstChildElementByNameNS("certificate", "urn:vim25");
            if(certificateNode == null) {
               continue;
            }
            
            String certEncoded = certificateNode.getTextContent();
            if (certEncoded == null || certEncoded.isEmpty()) { 
               continue;
            }
            
            ByteArrayInputStream is;
            // Every JVM supports UTF-8, so the catch below is not expected to run.
            try {
               is = new ByteArrayInputStream(certEncoded.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
               throw new IllegalStateException(e);
            }
            
            X509Certificate c;
            try {
               // The factory accepts DER bytes or base64 text between BEGIN and END lines.
               c = (X509Certificate) cf.generateCertificate(is);
            } catch (CertificateException e) {
               if(_log.isErrorEnabled()) {
                  _log.error("LoadCert: skipping service " + instanceId + ": ", e);
               }
               // A certificate that fails to parse drops only that service; the rest of the pass
               // goes on.
               continue;
            }
            Thumbprint t = CertUtil.getThumbprintFromCert(c);
            // Two services with the same certificate share one map entry.
            certsByThumbprint.put(t, c);
            
            DataServiceInfo serv = new DataServiceInfo();
            serv._cert = c;
            serv._thumbprint = t;
            serv._dsUrl = url;
            serv._instanceId = instanceId;
            
            if(_log.isDebugEnabled()) {
               _log.debug("Adding service from ServiceDirectory:\n\tds url:" + url +
                     "\n\tinstance uuid:" + instanceId);
            }
            
            dataServiceInfo.put(instanceId, serv);
         }
         
         // Certificates are published before the peer map, so for a moment lookups can see the new
         // certificates alongside the old peer list.
         _certsByThumbprint = certsByThumbprint;
         
         int oldDsCount = 0;
         if(_dataServiceInfo != null) {
            oldDsCount = _dataServiceInfo.size();
         }
         
         // Example of the size test below: going from 2 to 3 peers refreshes trusted certificates;
         // the first pass from 0 to 3 does not; 3 to 3 with one member swapped does not.
         _dataServiceInfo = dataServiceInfo;

         /* Update our trusted certificates only when the number of services
          * has grown and we already knew about at least one service before.
          */
         if(_dataServiceInfo.size() > oldDsCount && oldDsCount > 0) {
            if(_certInjector != null) {
               _certInjector.updateTrustedCertificates();
               if(_log.isDebugEnabled()) {
                  _log.debug ("Updated STS Certificates after new join");
               }
            } else {
               if(_log.isWarnEnabled()) {
                  _log.warn("Certificate injector unset - skipping trusted cert refresh");
               }
            }
         }
         
      } catch (StoreException e) {
         // A store, query, certificate or thumbprint failure abandons the whole pass and keeps the
         // old maps; other runtime exceptions reach init or the scheduled task's catch.
         if(_log.isErrorEnabled()) {
            _log.error("LoadCert: error: ", e);
         }
      } catch (QueryException e) {
         if(_log.isErrorEnabled()) {
            _log.error("LoadCert: error: ", e);
         }
      } catch (CertificateException e) {
         if(_log.isErrorEnabled()) {
            _log.error("LoadCert: error: ", e);
         }
      } catch (AuthException e) {
         if(_log.isErrorEnabled()) {
            _log.error("LoadCert: error: ", e);
         }
      } finally {
         // The query iterator is closed on every path, including failed passes.
         if(it != null) {
            it.close();
         }
      }
   }
}
