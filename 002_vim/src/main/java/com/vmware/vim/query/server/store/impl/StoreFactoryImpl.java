package com.vmware.vim.query.server.store.impl;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.vmware.vim.query.server.store.SessionPool;
import com.vmware.vim.query.server.store.Store;
import com.vmware.vim.query.server.store.StoreFactory;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.core.io.Resource;

/**
 * Opens the federation of the XML database named by its bootstrap file, and makes stores on the
 * database dbName, whose sessions connect as its administrator with the password.
 */
public class StoreFactoryImpl implements StoreFactory {
   static final String SUPERUSER = "superuser";
   static final String ADMINISTRATOR = "Administrator";
   private static final int QUERY_POOL_SIZE = 8;
   private static final int PROVIDER_POOL_SIZE = 4;

   private Resource _bootstrap;
   private String _dbName;
   private String _password;
   private final List<ProviderLifeCycleListener> _providerLifeCycleListeners =
      new CopyOnWriteArrayList<ProviderLifeCycleListener>();
   private MinetraDriverIf _driver;
   private final List<StoreImpl> _stores = new CopyOnWriteArrayList<StoreImpl>();

   public void setBootstrap(Resource bootstrap) {
      _bootstrap = bootstrap;
   }

   public void setDbName(String dbName) {
      _dbName = dbName;
   }

   public void setPassword(String password) {
      _password = password;
   }

   /**
    * Adds the listeners; the stores already made tell them too, so the caches that are made on a
    * store can listen to it.
    */
   public void setProviderLifeCycleListeners(List<ProviderLifeCycleListener> listeners) {
      _providerLifeCycleListeners.addAll(listeners);
   }

   public void init() throws IOException {
      _driver = MinetraDriverFactory.getDriver(_bootstrap.getFile().getAbsolutePath());
      _driver.init();
   }

   /**
    * Creates the database, as the superuser, and returns a store on it.
    */
   public Store createStore(String superPassword) {
      MinetraSessionIf session = _driver.createSession();
      try {
         session.connect(SUPERUSER, superPassword, null);
         session.begin();
         session.getFederation().createDatabase(_dbName, _password);
         session.commit();
      } finally {
         session.terminate();
      }
      return createStore();
   }

   /**
    * Returns a store on the database.
    */
   public Store createStore() {
      StoreImpl store = new StoreImpl(
            new SessionPool(_driver, ADMINISTRATOR, _password, _dbName, true, QUERY_POOL_SIZE),
            new SessionPool(_driver, ADMINISTRATOR, _password, _dbName, false, PROVIDER_POOL_SIZE),
            _providerLifeCycleListeners);
      _stores.add(store);
      return store;
   }

   @Override
   public synchronized boolean close(int timeoutSeconds) {
      long until = System.currentTimeMillis() + timeoutSeconds * 1000L;
      for (StoreImpl store : _stores) {
         store.close();
      }
      for (StoreImpl store : _stores) {
         if (!store.awaitReleased(until)) {
            return false;
         }
      }
      closeDriver();
      return true;
   }

   @Override
   public synchronized void terminate() {
      for (StoreImpl store : _stores) {
         store.terminate();
      }
      closeDriver();
   }

   private void closeDriver() {
      if (_driver != null) {
         _driver.close();
         _driver = null;
      }
   }
}
