/*
 * Keeps each provider's objects as documents of a library and answers queries on them. Providers
 * are registered, read and reset through the provider session pool. A pulled feed goes through
 * update: it opens one listener per registered factory, applies every entry in one database
 * transaction, and stamps each document's metadata with the generations that touched it. The
 * listeners' transactions are committed only after that database commit. A query borrows a session
 * from the pool its caller passes and keeps it until the result iterator is closed, filtering both
 * the documents it reads and the nodes it returns through the document filter.
 */
package com.vmware.vim.query.server.store.impl;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.query.interfaces.MinetraPreparedQueryIf;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;
import com.vmware.vim.query.server.authorization.DocumentFilter;
import com.vmware.vim.query.server.authorization.DocumentFilter.DocumentInfo;
import com.vmware.vim.query.server.common.Helper;
import com.vmware.vim.query.server.provider.VmomiAtomPullFeedImpl;
import com.vmware.vim.query.server.provider.VmomiAtomPullFeedImpl.ChangeKind;
import com.vmware.vim.query.server.provider.VmomiAtomPullFeedImpl.Entry;
import com.vmware.vim.query.server.store.PreparedQuery;
import com.vmware.vim.query.server.store.QueryResultIterator;
import com.vmware.vim.query.server.store.SessionPool;
import com.vmware.vim.query.server.store.Store;
import com.vmware.vim.query.server.store.StoreFactory.DocumentChangeListener;
import com.vmware.vim.query.server.store.StoreFactory.DocumentChangeListenerFactory;
import com.vmware.vim.query.server.store.StoreFactory.ProviderLifeCycleListener;
import com.vmware.vim.query.server.store.StoreFactory.Transaction;
import com.vmware.vim.query.server.store.exception.ProviderNotFoundException;
import com.vmware.vim.query.server.store.exception.QueryException;
import com.vmware.vim.query.server.store.exception.StoreException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;

/**
 * The store on one database of the XML database. A provider is the library
 * /&lt;product&gt;/&lt;providerUuid&gt;, whose metadata hold its feed URI ("feed") and the
 * generation of the last feed applied ("generation"). A deleted object stays as a document whose
 * root is qs:__deleted, so that queries for the changes since a generation still see it.
 */
public class StoreImpl implements Store {
   /**
    * Namespace of the tombstone root and of the qs:id attribute added to stored documents.
    */
   static final String QS_NS = "urn:vmware:queryservice";
   static final String FEED = "feed";
   static final String GENERATION = "generation";
   /**
    * Metadata keys: created is the generation at which the object was last created, or recreated
    * after a delete; deleted is the generation of its delete.
    */
   static final String CREATED = "created";
   static final String DELETED = "deleted";
   static final String URI_KEY = "uri";
   /**
    * Prefix of per-property metadata keys. Joined with the {namespace}localName key of a top-level
    * element, as in pg-{ns}name, it holds the generation that last changed that property.
    */
   static final String PROPERTY_PREFIX = "pg-";
   /**
    * Whole text of a deleted object's document. It is parsed in place of fetched content, and
    * isTombstone recognises it again by its namespace and local name.
    */
   private static final String TOMBSTONE = "<qs:__deleted xmlns:qs=\"" + QS_NS + "\"/>";

   /**
    * Sessions for compiling queries; the pool a query runs on is passed in by the caller instead.
    */
   private final SessionPool _queryPool;
   /**
    * Sessions for every provider read and write, feed application included.
    */
   private final SessionPool _providerPool;
   /**
    * This is the list the factory passed in, not a copy, so listeners the factory adds later are
    * told too.
    */
   private final List<ProviderLifeCycleListener> _lifeCycleListeners;
   /**
    * Keyed by id, so adding a factory under an existing id replaces it. Read at the start of each
    * update.
    */
   private final Map<String, DocumentChangeListenerFactory> _listenerFactories =
      new ConcurrentHashMap<String, DocumentChangeListenerFactory>();

   public StoreImpl(SessionPool queryPool, SessionPool providerPool,
         List<ProviderLifeCycleListener> lifeCycleListeners) {
      _queryPool = queryPool;
      _providerPool = providerPool;
      _lifeCycleListeners = lifeCycleListeners;
   }

   /**
    * Pairs a compiled query with a name that serves only toString, so error messages name the
    * query.
    */
   private static final class PreparedQueryImpl implements PreparedQuery {
      private final String _name;
      private final MinetraPreparedQueryIf _compiled;

      PreparedQueryImpl(String name, MinetraPreparedQueryIf compiled) {
         _name = name;
         _compiled = compiled;
      }

      @Override
      public MinetraPreparedQueryIf getCompiledQuery() {
         return _compiled;
      }

      @Override
      public String toString() {
         return _name;
      }
   }

   /**
    * Compiles inside a transaction of a borrowed query-pool session that is never committed, and
    * gives the session back in every case. Compile errors become QueryException and other database
    * errors StoreException. The compiled form is later run by query on a session of whichever pool
    * is passed.
    */
   @Override
   public PreparedQuery createPreparedQuery(String xquery, String name)
         throws QueryException, StoreException {
      MinetraSessionIf session = _queryPool.borrow();
      try {
         session.begin();
         return new PreparedQueryImpl(name, session.createXQueryCompiler().prepareQuery(xquery));
      } catch (MinetraXQueryException e) {
         throw new QueryException("Cannot compile query " + name, e);
      } catch (MinetraException e) {
         throw new StoreException("Cannot compile query " + name, e);
      } finally {
         _queryPool.release(session);
      }
   }

   @Override
   public QueryResultIterator query(PreparedQuery query, Map<String, ?> variables,
         DocumentFilter filter, SessionPool pool) throws StoreException, QueryException {
      return query(query, variables, null, filter, pool);
   }

   @Override
   public QueryResultIterator query(PreparedQuery query, Map<String, ?> variables,
         String libraryPath, DocumentFilter filter, SessionPool pool)
         throws StoreException, QueryException {
      // On success the session belongs to the returned iterator and goes back to the pool only
      // through ResultIterator.close, so a caller must close every result.
      MinetraSessionIf session = pool.borrow();
      boolean started = false;
      try {
         session.begin();
         MinetraLibraryIf root = session.getDatabase().getRoot();
         // A null path runs the query on the database root; any other path is resolved from the
         // root, and an unknown path fails.
         MinetraNodeIf context = libraryPath == null ? root : root.getByPath(libraryPath);
         if (context == null) {
            throw new StoreException("No library " + libraryPath);
         }
         MinetraXQueryQueryIf run = query.getCompiledQuery().createQuery(context);
         // First filter: documents the query reads are dropped unless the filter accepts them. The
         // values it returns are checked again by accept.
         run.setFilter(readable(filter));
         if (variables != null) {
            for (Map.Entry<String, ?> variable : variables.entrySet()) {
               run.setVariable(variable.getKey(), variable.getValue());
            }
         }
         QueryResultIterator result = new ResultIterator(run.execute(), filter, session, pool);
         started = true;
         return result;
      } catch (MinetraXQueryException e) {
         throw new QueryException("Query " + query + " failed", e);
      } catch (MinetraException e) {
         throw new StoreException("Query " + query + " failed", e);
      } finally {
         // started is set only once the iterator exists, so any failure before that gives the
         // session back here.
         if (!started) {
            pool.release(session);
         }
      }
   }

   /**
    * The filter of a query's documents that keeps those the document filter accepts (and what is
    * not a document); null without a document filter.
    */
   public static MinetraXQueryFilterIf readable(final DocumentFilter filter) {
      if (filter == null) {
         return null;
      }
      // The filter sees the items a query would touch. Items whose library child is not a
      // document, such as libraries, always pass.
      return new MinetraXQueryFilterIf() {
         @Override
         public List<? extends Item> filter(List<? extends Item> items) {
            List<Item> readable = new ArrayList<Item>();
            for (Item item : items) {
               MinetraLibraryChildIf child = item.getLibraryChild();
               if (!(child instanceof MinetraDocumentIf)
                     || filter.filter(new DocumentInfo(child.getName(), (MinetraDocumentIf) child))) {
                  readable.add(item);
               }
            }
            return readable;
         }
      };
   }

   /**
    * Returns whether a query result may be handed on: a node of a stored document only if the
    * filter accepts the document; anything else always.
    */
   public static boolean accept(DocumentFilter filter, MinetraXQueryValueIf value) {
      // Atomic values pass, and so does everything without a filter. For a node, its document is
      // the node itself when it is a document node, otherwise its owner document.
      if (filter == null || !value.isNode()) {
         return true;
      }
      Node node = value.asNode();
      Node doc = node.getNodeType() == Node.DOCUMENT_NODE ? node : node.getOwnerDocument();
      // Nodes of documents built during the query have no owner library, so they pass; only stored
      // documents are checked.
      if (!(doc instanceof MinetraDocumentIf) || ((MinetraDocumentIf) doc).getOwnerLibrary() == null) {
         return true;
      }
      MinetraDocumentIf document = (MinetraDocumentIf) doc;
      return filter.filter(new DocumentInfo(document.getName(), document));
   }

   /**
    * Pulls values from the query result lazily, skipping those accept rejects, and holds at most
    * one accepted value ahead in _next.
    */
   private final class ResultIterator implements QueryResultIterator {
      private final Iterator<? extends MinetraXQueryValueIf> _values;
      private final DocumentFilter _filter;
      private final MinetraSessionIf _session;
      private final SessionPool _pool;
      private MinetraXQueryValueIf _next;
      private boolean _done;

      ResultIterator(Iterator<? extends MinetraXQueryValueIf> values, DocumentFilter filter,
            MinetraSessionIf session, SessionPool pool) {
         _values = values;
         _filter = filter;
         _session = session;
         _pool = pool;
      }

      @Override
      public boolean hasNext() {
         // Loops past rejected values. After close, _done stops any further read, so the released
         // session is not touched again.
         while (_next == null && !_done && _values.hasNext()) {
            MinetraXQueryValueIf value = _values.next();
            if (accept(_filter, value)) {
               _next = value;
            }
         }
         return _next != null;
      }

      @Override
      public MinetraXQueryValueIf next() {
         // next works without a prior hasNext, because hasNext fetches the next accepted value
         // itself.
         if (!hasNext()) {
            throw new NoSuchElementException();
         }
         MinetraXQueryValueIf value = _next;
         _next = null;
         return value;
      }

      @Override
      public void close() {
         // The guard releases the session once, even if close is called twice.
         if (!_done) {
            _done = true;
            _next = null;
            _pool.release(_session);
         }
      }
   }

   @Override
   public SessionPool getQueryPool() {
      return _queryPool;
   }

   @Override
   public SessionPool getProviderPool() {
      return _providerPool;
   }

   /**
    * Walks two levels below the root: each product library, then each child library whose metadata
    * hold a feed key. Other nodes are skipped. It only reads, so the transaction is never
    * committed.
    */
   @Override
   public List<ProviderConfiguration> getProvider() throws StoreException {
      MinetraSessionIf session = _providerPool.borrow();
      try {
         session.begin();
         List<ProviderConfiguration> providers = new ArrayList<ProviderConfiguration>();
         for (MinetraNodeIf product : session.getDatabase().getRoot().getChildren()) {
            if (!(product instanceof MinetraLibraryIf)) {
               continue;
            }
            for (MinetraNodeIf child : product.getChildren()) {
               if (child instanceof MinetraLibraryIf
                     && ((MinetraLibraryIf) child).getMetadata().containsKey(FEED)) {
                  providers.add(toConfig((MinetraLibraryIf) child));
               }
            }
         }
         return providers;
      } catch (MinetraException e) {
         throw new StoreException("Cannot read the providers", e);
      } finally {
         _providerPool.release(session);
      }
   }

   /**
    * The product is the parent library's name. An empty stored feed maps back to a null URI, the
    * inverse of what registerProvider stores.
    */
   private static ProviderConfiguration toConfig(MinetraLibraryIf library) {
      ProviderConfiguration config = new ProviderConfiguration();
      config.setProviderUuid(library.getName());
      config.setProduct(library.getOwnerLibrary().getName());
      String feed = library.getMetadata().get(FEED);
      config.setProviderFeed(feed.isEmpty() ? null : URI.create(feed));
      return config;
   }

   @Override
   public void registerProvider(ProviderConfiguration config) throws StoreException {
      MinetraSessionIf session = _providerPool.borrow();
      boolean added = false;
      try {
         session.begin();
         MinetraLibraryIf product = library(session.getDatabase().getRoot(), config.getProduct());
         // Checked before library() below creates the provider library, so added is true only for
         // a provider not seen before.
         added = product.get(config.getProviderUuid()) == null;
         MinetraLibraryIf provider = library(product, config.getProviderUuid());
         URI feed = config.getProviderFeed();
         // A null feed is stored as the empty string, so the feed key still exists and getProvider
         // lists the provider.
         provider.getMetadata().put(FEED, feed == null ? "" : feed.toString());
         session.commit();
      } catch (MinetraException e) {
         throw new StoreException("Cannot register provider " + config.getProviderUuid(), e);
      } finally {
         _providerPool.release(session);
      }
      // Listeners are told after the commit and after the session is back, and only once per
      // provider; registering again just rewrites the feed.
      if (added) {
         for (ProviderLifeCycleListener listener : _lifeCycleListeners) {
            listener.providerRegistered(config);
         }
      }
   }

   /**
    * Get-or-create: a missing child library is created and appended. An existing child of that
    * name is cast to a library.
    */
   private static MinetraLibraryIf library(MinetraLibraryIf parent, String name) {
      MinetraLibraryIf library = (MinetraLibraryIf) parent.get(name);
      if (library == null) {
         library = parent.createLibrary(name);
         parent.appendChild(library);
      }
      return library;
   }

   /**
    * Resolves /product/uuid from the root. A missing library raises ProviderNotFoundException,
    * which apply wraps as StoreException.
    */
   private static MinetraLibraryIf providerLibrary(MinetraSessionIf session, ProviderConfiguration config)
         throws ProviderNotFoundException {
      MinetraLibraryIf library = (MinetraLibraryIf) session.getDatabase().getRoot()
            .getByPath("/" + config.getProduct() + "/" + config.getProviderUuid());
      if (library == null) {
         throw new ProviderNotFoundException("No provider " + config.getProviderUuid()
               + " of product " + config.getProduct());
      }
      return library;
   }

   @Override
   public long getGeneration(ProviderConfiguration config) throws StoreException, ProviderNotFoundException {
      MinetraSessionIf session = _providerPool.borrow();
      try {
         session.begin();
         String generation = providerLibrary(session, config).getMetadata().get(GENERATION);
         // -1 when no generation key exists, that is, before the first non-ad-hoc feed or after a
         // reset removed the key.
         return generation == null ? -1 : Long.parseLong(generation);
      } catch (MinetraException e) {
         throw new StoreException("Cannot read provider " + config.getProviderUuid(), e);
      } finally {
         _providerPool.release(session);
      }
   }

   @Override
   public void resetProviderContent(ProviderConfiguration config)
         throws StoreException, ProviderNotFoundException {
      MinetraSessionIf session = _providerPool.borrow();
      try {
         session.begin();
         MinetraLibraryIf library = providerLibrary(session, config);
         // Removes every object document, tombstones included, and then the generation, so
         // getGeneration returns -1 afterwards.
         for (MinetraNodeIf child : library.getChildren()) {
            library.removeChild(child);
         }
         library.getMetadata().remove(GENERATION);
         session.commit();
      } catch (MinetraException e) {
         throw new StoreException("Cannot reset provider " + config.getProviderUuid(), e);
      } finally {
         _providerPool.release(session);
      }
      // Unlike registration, listeners are told of every reset, after the commit.
      for (ProviderLifeCycleListener listener : _lifeCycleListeners) {
         listener.providerReset(config);
      }
   }

   @Override
   public void update(VmomiAtomPullFeedImpl feed) throws StoreException {
      ProviderConfiguration config = feed.getConfig();
      List<DocumentChangeListener> listeners = new ArrayList<DocumentChangeListener>();
      // Each factory gives a new listener for this feed's provider, or null to be left out.
      for (DocumentChangeListenerFactory factory : _listenerFactories.values()) {
         DocumentChangeListener listener = factory.newChangeListener(config);
         if (listener != null) {
            listeners.add(listener);
         }
      }
      for (DocumentChangeListener listener : listeners) {
         listener.feedUpdateStarted();
      }
      try {
         // By the time apply returns, it has committed the database transaction and released its
         // session, and only then are the listener transactions committed. If apply throws, it has
         // already rolled them back.
         List<Transaction> transactions = apply(feed, listeners);
         for (Transaction transaction : transactions) {
            transaction.commit();
         }
      } finally {
         // Runs whether or not the update failed, matching every feedUpdateStarted.
         for (DocumentChangeListener listener : listeners) {
            listener.feedUpdateDone();
         }
      }
   }

   /**
    * Applies the entries in one transaction of the database and returns the listeners'
    * transactions, to be committed once the session is back in the pool.
    */
   private List<Transaction> apply(VmomiAtomPullFeedImpl feed, List<DocumentChangeListener> listeners)
         throws StoreException {
      ProviderConfiguration config = feed.getConfig();
      List<Transaction> transactions = new ArrayList<Transaction>();
      MinetraSessionIf session = _providerPool.borrow();
      boolean committed = false;
      try {
         session.begin();
         MinetraLibraryIf library = providerLibrary(session, config);
         // Transaction name; for example, provider vc-1 at generation 1 gives feed-vc-1-1.
         String name = "feed-" + config.getProviderUuid() + "-" + feed.getGeneration();
         for (DocumentChangeListener listener : listeners) {
            // Listener transactions are opened before any entry is applied, so each one sees every
            // change of the feed.
            transactions.add(listener.startTransaction(name));
         }
         for (Entry entry : feed.getEntries()) {
            apply(library, feed, entry, transactions);
         }
         // An ad hoc feed changes documents but leaves the provider's stored generation as it was.
         if (!feed.isAdHoc()) {
            library.getMetadata().put(GENERATION, Long.toString(feed.getGeneration()));
         }
         session.commit();
         committed = true;
         return transactions;
      } catch (ProviderNotFoundException e) {
         throw new StoreException(e.getMessage(), e);
      } catch (MinetraException e) {
         throw new StoreException("Cannot apply the feed of provider " + config.getProviderUuid(), e);
      } catch (IOException e) {
         throw new StoreException("Cannot apply the feed of provider " + config.getProviderUuid(), e);
      } finally {
         // Without a database commit, the listeners' transactions are rolled back, so they record
         // no change the store dropped. The session goes back in every case.
         if (!committed) {
            for (Transaction transaction : transactions) {
               transaction.rollback();
            }
         }
         _providerPool.release(session);
      }
   }

   /**
    * Replaces the entry's document rather than editing it. The new document is parsed, given the
    * old name and merged metadata, and the old one is removed before the new one is appended.
    */
   private void apply(MinetraLibraryIf library, VmomiAtomPullFeedImpl feed, Entry entry,
         List<Transaction> transactions) throws IOException {
      // The document name is the encoded id, so the same id always finds the same document.
      String name = Helper.encode(entry.getId());
      MinetraDocumentIf old = (MinetraDocumentIf) library.get(name);
      Element oldRoot = old == null ? null : old.getDocumentElement();
      // A tombstone counts as absent, so a create after a delete is reported as created, not
      // edited.
      boolean exists = oldRoot != null && !isTombstone(oldRoot);
      MinetraDocumentIf doc;
      if (entry.getChangeKind() == ChangeKind.delete) {
         // Deleting an object that is not stored, or already deleted, changes nothing and tells no
         // listener.
         if (!exists) {
            return;
         }
         // A delete keeps a tombstone document, so queries for changes since a generation still
         // find it.
         doc = parse(library, null, TOMBSTONE);
      } else {
         InputStream in = feed.fetch(entry);
         try {
            doc = parse(library, in, null);
         } finally {
            in.close();
         }
         // Adds qs:id with the entry id when the fetched root lacks it, and leaves a provided one
         // as it is.
         if (!doc.getDocumentElement().hasAttributeNS(QS_NS, "id")) {
            doc.getDocumentElement().setAttributeNS(QS_NS, "qs:id", entry.getId());
         }
      }
      // Computed before the old document is removed, because it reads the old metadata and root.
      Map<String, String> metadata = metadata(entry, feed.isCreateProperty(),
            old == null ? null : old.getMetadata(), oldRoot, doc.getDocumentElement());
      doc.setName(name);
      if (old != null) {
         library.removeChild(old);
      }
      library.appendChild(doc);
      doc.getMetadata().putAll(metadata);
      // Every listener transaction gets the same kind of change: deleted, edited when a live
      // object existed, otherwise created.
      for (Transaction transaction : transactions) {
         if (entry.getChangeKind() == ChangeKind.delete) {
            transaction.documentDeleted(doc);
         } else if (exists) {
            transaction.documentEdited(doc);
         } else {
            transaction.documentCreated(doc);
         }
      }
   }

   /**
    * The metadata of a document after an entry is applied to it. A create or modify of an object
    * not stored (or deleted) makes it created at the entry's generation; otherwise the old
    * metadata are kept. generation becomes the entry's, uri its id; a delete sets deleted. With
    * property generations, each top-level element name (pg-{ns}local) whose elements were added,
    * removed or changed gets the entry's generation.
    */
   static Map<String, String> metadata(Entry entry, boolean propertyGenerations,
         Map<String, String> oldMetadata, Element oldRoot, Element newRoot) {
      String generation = Long.toString(entry.getGeneration());
      boolean exists = oldRoot != null && !isTombstone(oldRoot);
      Map<String, String> metadata = new HashMap<String, String>();
      // Example with entry generation 5: modifying a live object created at 2 keeps created=2 and
      // its pg- keys, then sets generation=5. Recreating a deleted one starts from empty metadata,
      // so deleted is dropped and created becomes 5.
      if (exists) {
         metadata.putAll(oldMetadata);
      } else {
         metadata.put(CREATED, generation);
      }
      metadata.put(GENERATION, generation);
      metadata.put(URI_KEY, entry.getId());
      if (entry.getChangeKind() == ChangeKind.delete) {
         metadata.put(DELETED, generation);
      } else if (propertyGenerations) {
         // A recreated object is compared against nothing, so every property it has gets the
         // entry's generation.
         Map<String, List<Element>> before = exists ? properties(oldRoot)
               : Collections.<String, List<Element>> emptyMap();
         Map<String, List<Element>> after = properties(newRoot);
         // The union of property keys from both sides, so removed properties are found as well as
         // added ones.
         Map<String, List<Element>> all = new LinkedHashMap<String, List<Element>>(before);
         all.putAll(after);
         for (String property : all.keySet()) {
            // Example at generation 5: old <name>a</name> and new <name>b</name> give
            // pg-{ns}name=5. An unchanged <parent> keeps the pg- value it had in the old metadata.
            if (!equal(before.get(property), after.get(property))) {
               metadata.put(PROPERTY_PREFIX + property, generation);
            }
         }
      }
      return metadata;
   }

   private static boolean isTombstone(Element root) {
      return QS_NS.equals(root.getNamespaceURI()) && "__deleted".equals(root.getLocalName());
   }

   /**
    * Groups the top-level element children by {namespace}localName in document order; a missing
    * namespace becomes {}. Text and other non-element children are ignored.
    */
   private static Map<String, List<Element>> properties(Element root) {
      Map<String, List<Element>> properties = new LinkedHashMap<String, List<Element>>();
      for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
         if (child.getNodeType() == Node.ELEMENT_NODE) {
            String ns = child.getNamespaceURI();
            String key = "{" + (ns == null ? "" : ns) + "}" + child.getLocalName();
            List<Element> elements = properties.get(key);
            if (elements == null) {
               elements = new ArrayList<Element>();
               properties.put(key, elements);
            }
            elements.add((Element) child);
         }
      }
      return properties;
   }

   /**
    * Two lists match only element by element in order, using DOM isEqualNode. If either is null or
    * the sizes differ, the result is a == b, which is true only when both are null. So a property
    * present on one side only counts as changed.
    */
   private static boolean equal(List<Element> a, List<Element> b) {
      if (a == null || b == null || a.size() != b.size()) {
         return a == b;
      }
      for (int i = 0; i < a.size(); i++) {
         if (!a.get(i).isEqualNode(b.get(i))) {
            return false;
         }
      }
      return true;
   }

   /**
    * Exactly one of in and text is given. LSInput reads a byte stream before string data, so the
    * unset one does not interfere.
    */
   private static MinetraDocumentIf parse(MinetraLibraryIf library, InputStream in, String text) {
      LSInput input = LSHolder.LS.createLSInput();
      input.setByteStream(in);
      input.setStringData(text);
      return (MinetraDocumentIf) library.createLSParser().parse(input);
   }

   /**
    * Holder class: the LS implementation is looked up on the first parse, and a failed lookup
    * surfaces as an error at that first use.
    */
   private static final class LSHolder {
      static final DOMImplementationLS LS;

      static {
         try {
            LS = (DOMImplementationLS) DOMImplementationRegistry.newInstance().getDOMImplementation("LS");
         } catch (Exception e) {
            throw new IllegalStateException(e);
         }
      }
   }

   @Override
   public void addDocumentChangeListenerFactory(String id, DocumentChangeListenerFactory factory) {
      _listenerFactories.put(id, factory);
   }

   /**
    * With awaitReleased, the factory closes every store first and then waits on all of them
    * against one deadline.
    */
   @Override
   public void close() {
      _queryPool.close();
      _providerPool.close();
   }

   /**
    * Waits until the time for the sessions in use to come back; returns whether all did.
    */
   boolean awaitReleased(long until) {
      // Short-circuits: if the query pool misses the deadline, the provider pool is not waited on.
      return _queryPool.awaitReleased(until) && _providerPool.awaitReleased(until);
   }

   /**
    * Called by the factory's terminate, which ends the pools without waiting.
    */
   void terminate() {
      _queryPool.terminate();
      _providerPool.terminate();
   }
}
