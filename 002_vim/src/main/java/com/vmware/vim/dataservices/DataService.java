/*
 * Spring-managed bean that starts and stops the query server and, unless disabled, the provider
 * manager service. init starts the server first and then the provider manager. The shutdown
 * methods are separate steps that a caller runs in its own order, each one fetching its
 * collaborator by bean name from the context Spring injects. shutdownLong, shutdownShort and
 * shutdownServer log and swallow any Throwable so later steps still run, while the store methods
 * let exceptions reach the caller. main and getService build a context from classpath XML
 * locations and return its dataservice bean.
 */
package com.vmware.vim.dataservices;

import com.vmware.vim.dataservices.exception.DataServicesException;
import com.vmware.vim.dataservices.federation.ServiceDirectoryPeerProvider;
import com.vmware.vim.query.server.provider.ProviderManagerService;
import com.vmware.vim.query.server.query.Service;
import com.vmware.vim.query.server.store.Store;
import com.vmware.vim.query.server.store.StoreFactory;
import com.vmware.vim.vcauthorization.impl.filter.RemotePrincipalHelper;
import com.vmware.vim.vcauthorization.impl.provider.InMemoryAuthCache;
import com.vmware.vim.vmomi.server.http.Endpoint;
import com.vmware.vim.vmomi.server.http.Server;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The {@link DataService} class implements the main data service functionality.
 */
public class DataService implements ApplicationContextAware {
   private static final Log _log = LogFactory.getLog(DataService.class);

   private Server _server;
   private ProviderManagerService _providerMgrSvc;
   /**
    * Defaults to false, so the provider manager is started and stopped unless the setter disables
    * it; init and shutdownLong both read this flag.
    */
   private boolean _isDisabledProviderManager = false;
   /**
    * Filled by Spring through setApplicationContext. Every shutdown method except shutdownServer
    * reads beans from it and throws NullPointerException if it was never set.
    */
   private ApplicationContext _context =  null;

   public void setDisableProviderManager(boolean isDisabledProviderManager) {
      _isDisabledProviderManager = isDisabledProviderManager;
   }

   /**
    * An exception from either start call is wrapped in DataServicesException; if the provider
    * manager fails to start, the server is left running.
    */
   public void init()
   throws DataServicesException {
      try {
         if (_log.isInfoEnabled()) {
            _log.info("Data services server starting up...");
         }
         _server.start();
         if (!_isDisabledProviderManager) {
            _providerMgrSvc.start();
         }
         if (_log.isInfoEnabled()) {
            _log.info("Data services server started.");
         }
      } catch (Exception e) {
         throw new DataServicesException(e);
      }
   }

   /**
    * Stops the provider manager, then the bean named service. A failure in the first step is
    * logged and does not prevent the second.
    */
   public void shutdownLong() {
      if (!_isDisabledProviderManager) {
         if(_log.isInfoEnabled()) {
            _log.info("Stopping provider manager service...");
         }
         try {
            _providerMgrSvc.stop();
         } catch (Throwable t) {
            if(_log.isErrorEnabled()) {
               _log.error(t);
            }
         }
      }

      if (_log.isInfoEnabled()) {
         _log.info("Stopping query service...");
      }
      // The lookup sits outside the try, so a missing or mistyped service bean throws out of this
      // method.
      Service service = (Service) _context.getBean("service");
      try {
         service.stop();
      } catch (Throwable t) {
         if(_log.isErrorEnabled()) {
            _log.error(t);
         }
      }
   }

   /**
    * Shuts down sdProvider, memCache and remotePrincipalHelper in that order. Each shutdown error
    * is logged and the next step still runs, but a failing bean lookup or cast is not caught.
    */
   public void shutdownShort() {
      if (_log.isInfoEnabled()) {
         _log.info("Stopping ServiceDirectory peer provider...");
      }
      ServiceDirectoryPeerProvider prov = (ServiceDirectoryPeerProvider)_context.getBean("sdProvider");
      try {
         prov.shutdown();
      } catch(Throwable t) {
         if (_log.isErrorEnabled()) {
            _log.error(t);
         }
      }

      if (_log.isInfoEnabled()) {
         _log.info("Stopping security cache...");
      }
      InMemoryAuthCache cache = (InMemoryAuthCache) _context.getBean("memCache");
      try {
         cache.shutdown();
      } catch (Throwable t) {
         if(_log.isErrorEnabled()) {
            _log.error(t);
         }
      }

      if (_log.isInfoEnabled()) {
         _log.info("Stopping remote principal helper...");
      }
      RemotePrincipalHelper rph = (RemotePrincipalHelper) _context.getBean("remotePrincipalHelper");
      try {
         rph.shutdown();
      } catch (Throwable t) {
         if(_log.isErrorEnabled()) {
            _log.error(t);
         }
      }
   }

   public void shutdownStore() {
      if (_log.isInfoEnabled()) {
         _log.info("Stopping query store...");
      }
      // Errors from close are not caught here and reach the caller.
      Store store = (Store) _context.getBean("store");
      store.close();
   }

   /**
    * Passes timeout straight to the factory's close and returns its result unchanged.
    */
   public boolean shutdownStoreFactory(int timeout) {
      if (_log.isInfoEnabled()) {
         _log.info("Stopping query store factory...");
      }
      StoreFactory factory = (StoreFactory) _context.getBean("storeFactory");
      return factory.close(timeout);
   }

   /**
    * Uses the same storeFactory bean as shutdownStoreFactory but calls terminate instead of close.
    */
   public void terminateStoreFactory() {
      if (_log.isInfoEnabled()) {
         _log.info("Terminating Store...");
      }
      StoreFactory storeFactory = (StoreFactory) _context.getBean("storeFactory");
      storeFactory.terminate();
   }

   public void shutdownServer() {
      if (_log.isInfoEnabled()) {
         _log.info("Stopping VLSI server...");
      }
      try {
         _server.stop();
      } catch (Throwable t) {
         if(_log.isErrorEnabled()) {
            _log.error(t);
         }
      }
   }


   /**
    * The returned service is discarded, and nothing here closes the context built in getService.
    */
   public static void main(String[] args) {
      getService(args);
   }

   /**
    * Loads the application context from the given config locations and
    * returns the "dataservice" bean.
    */
   public static DataService getService(String[] args) {
      // args are used as XML config locations. Constructing the context refreshes it, which
      // creates its non-lazy singletons before dataservice is fetched.
      ClassPathXmlApplicationContext context =
         new ClassPathXmlApplicationContext(args);
      return (DataService) context.getBean("dataservice");
   }

   public static Endpoint.EndpointType getEndpointType(boolean nio) {
      if (nio) {
         return Endpoint.EndpointType.NON_BLOCKING_NIO;
      } else {
         return Endpoint.EndpointType.BLOCKING;
      }
   }

   public Server getServer() {
      return _server;
   }

   public void setServer(Server server) {
      _server = server;
   }

   public ProviderManagerService getProviderManager() {
      return _providerMgrSvc;
   }

   public void setProviderManager(ProviderManagerService mgr) {
      _providerMgrSvc = mgr;
   }

   public void setApplicationContext(ApplicationContext context) {
      _context = context;
   }
}
