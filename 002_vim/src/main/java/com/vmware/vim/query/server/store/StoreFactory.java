package com.vmware.vim.query.server.store;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;
import com.vmware.vim.query.server.store.exception.StoreException;

/**
 * Opens the XML database and makes the stores on it.
 */
public interface StoreFactory {

   /**
    * Stops handing out sessions, waits up to the timeout for those in use to come back, and then
    * closes the database. Returns false if sessions are still in use.
    */
   boolean close(int timeoutSeconds);

   /**
    * Ends all sessions, in use or not, and closes the database.
    */
   void terminate();

   /**
    * The changes of one feed update as one listener sees them.
    */
   interface Transaction {
      String getId();

      void documentCreated(MinetraDocumentIf doc);

      void documentEdited(MinetraDocumentIf doc);

      void documentDeleted(MinetraDocumentIf doc);

      /**
       * Called after the changes are committed in the database.
       */
      void commit() throws StoreException;

      void rollback();
   }

   /**
    * Follows the feed updates of one provider.
    */
   interface DocumentChangeListener {
      String getId();

      void feedUpdateStarted() throws StoreException;

      void feedUpdateDone() throws StoreException;

      Transaction startTransaction(String sessionName);
   }

   interface DocumentChangeListenerFactory {
      /**
       * Returns the listener for the provider, or null to follow none of its changes.
       */
      DocumentChangeListener newChangeListener(ProviderConfiguration config);
   }

   interface ProviderLifeCycleListener {
      String getId();

      void providerRegistered(ProviderConfiguration config) throws StoreException;

      void providerUnregistered(ProviderConfiguration config) throws StoreException;

      void providerReset(ProviderConfiguration config) throws StoreException;
   }
}
