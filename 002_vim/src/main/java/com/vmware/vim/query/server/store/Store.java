package com.vmware.vim.query.server.store;

import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;
import com.vmware.vim.query.server.authorization.DocumentFilter;
import com.vmware.vim.query.server.provider.VmomiAtomPullFeedImpl;
import com.vmware.vim.query.server.store.exception.ProviderNotFoundException;
import com.vmware.vim.query.server.store.exception.QueryException;
import com.vmware.vim.query.server.store.exception.StoreException;

import java.util.List;
import java.util.Map;

/**
 * The data service's database: the documents of each provider, in library
 * /&lt;product&gt;/&lt;providerUuid&gt;, one object per document named by its url-encoded id, with
 * the metadata generation, created, deleted, uri and pg-{ns}property.
 */
public interface Store {

   /**
    * Compiles an XQuery and keeps it under the name.
    */
   PreparedQuery createPreparedQuery(String xquery, String name) throws QueryException, StoreException;

   /**
    * Runs a query over the whole database. See the other form.
    */
   QueryResultIterator query(PreparedQuery query, Map<String, ?> variables, DocumentFilter filter,
         SessionPool pool) throws StoreException, QueryException;

   /**
    * Runs a query with the library as its context (the database root if null), with a session of
    * the pool, and binds the variables (strings, or an Iterator for a sequence). The query reads
    * only the documents the filter accepts, and results from other documents are left out. The
    * iterator must be closed.
    */
   QueryResultIterator query(PreparedQuery query, Map<String, ?> variables, String libraryPath,
         DocumentFilter filter, SessionPool pool) throws StoreException, QueryException;

   /**
    * The sessions for the queries of users.
    */
   SessionPool getQueryPool();

   /**
    * The sessions for the work of providers.
    */
   SessionPool getProviderPool();

   /**
    * Returns the providers registered in the store.
    */
   List<ProviderConfiguration> getProvider() throws StoreException;

   /**
    * Registers the provider, if it is not yet, with an empty library.
    */
   void registerProvider(ProviderConfiguration config) throws StoreException;

   /**
    * Returns the generation of the last feed applied for the provider, or -1.
    */
   long getGeneration(ProviderConfiguration config) throws StoreException, ProviderNotFoundException;

   /**
    * Deletes all documents of the provider and forgets its generation.
    */
   void resetProviderContent(ProviderConfiguration config) throws StoreException, ProviderNotFoundException;

   /**
    * Applies a feed of a registered provider: its creates, modifications and deletes, in one
    * transaction, and tells the change listeners.
    */
   void update(VmomiAtomPullFeedImpl feed) throws StoreException;

   void addDocumentChangeListenerFactory(String id, StoreFactory.DocumentChangeListenerFactory factory);

   void close();
}
