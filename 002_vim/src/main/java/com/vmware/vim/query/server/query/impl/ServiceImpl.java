/*
 * runQuery submits execute() to a pool, asks the federation for peer results meanwhile, and then
 * waits for the local result within whatever time is left. execute() builds the user's filter,
 * borrows a query-pool session, compiles the query with the serviceUuid function bound, and joins
 * the serialized results into one string. All setters are called before the first query; the
 * filter factory is used only for queries that have a session.
 */
package com.vmware.vim.query.server.query.impl;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.query.interfaces.MinetraPreparedQueryIf;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.vmware.vim.query.server.authorization.DocumentFilter;
import com.vmware.vim.query.server.federation.Instance;
import com.vmware.vim.query.server.query.ExecutionStatus;
import com.vmware.vim.query.server.query.FilterFactory;
import com.vmware.vim.query.server.query.Query;
import com.vmware.vim.query.server.query.Service;
import com.vmware.vim.query.server.store.SessionPool;
import com.vmware.vim.query.server.store.Store;
import com.vmware.vim.query.server.store.impl.StoreImpl;

import java.io.Writer;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.ls.LSSerializer;

/**
 * Runs queries over the whole database with a session of the store's query pool, in a thread of
 * its own so that the timeout can be kept. The external function local:serviceUuid() gives the
 * uuid of this data service. A query does not read the documents its user may not see, and
 * results from them are left out. With a federation instance, a query without a session (an
 * internal one) also runs on each live peer, and their results follow this service's; a user's
 * session is known only here, so a user's query stays here.
 */
public class ServiceImpl implements Service {
   private static final Log _log = LogFactory.getLog(ServiceImpl.class);
   private static final QName SERVICE_UUID = new QName(MinetraPreparedQueryIf.XQUERY_LOCAL, "serviceUuid");

   private Store _store;
   private FilterFactory _filterFactory;
   private String _serviceUuid;
   private Instance _federationInstance;
   /**
    * The cached pool gives each concurrent query a thread and reuses idle ones.
    */
   private final ExecutorService _executor = Executors.newCachedThreadPool();

   private static final class Status implements ExecutionStatus {
      private final boolean _failed;

      Status(boolean failed) {
         _failed = failed;
      }

      @Override
      public boolean hasFailed() {
         return _failed;
      }
   }

   @Override
   public ExecutionStatus runQuery(final Query query, Writer out) {
      Future<String> run = null;
      // The deadline is fixed before any work starts, so time spent on peers counts against the
      // same timeout: with 10 s, and peers taking 4 s, about 6 s remain for the local wait.
      long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(query.getTimeout());
      try {
         run = _executor.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
               return execute(query);
            }
         });
         // This runs on the caller's thread while the local query runs in the pool. The peers get
         // the full timeout, not what is left of it.
         List<String> peerResults = _federationInstance == null || query.getSession() != null
               ? Collections.<String> emptyList() : _federationInstance.runQuery(query.getXQuery(), query.getTimeout());
         // A timeout of 0 waits without limit. Otherwise a wait of zero or less times out unless
         // the result is ready, and the TimeoutException ends in the catch.
         String result = query.getTimeout() > 0 ? run.get(end - System.nanoTime(), TimeUnit.NANOSECONDS) : run.get();
         // The local result is written only once it is complete, so a failure or timeout before
         // this point writes nothing.
         out.write(result);
         for (String peerResult : peerResults) {
            out.write(peerResult);
         }
         return new Status(false);
      } catch (Exception e) {
         // cancel(true) interrupts the local query if it is still running, for example after a
         // timeout or a failure on the peers.
         if (run != null) {
            run.cancel(true);
         }
         // ExecutionException is unwrapped so the log shows the query's own failure; a timeout or
         // a peer failure is logged as it is.
         Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
         if (_log.isErrorEnabled()) {
            _log.error("Query failed: " + query.getXQuery(), cause);
         }
         return new Status(true);
      }
   }

   private String execute(Query query) throws Exception {
      // A query without a session gets no filter and sees every document. The null parent ids mean
      // there is no restriction to subtrees.
      DocumentFilter filter = query.getSession() == null ? null : _filterFactory.getFilter(query.getSession(), null);
      SessionPool pool = _store.getQueryPool();
      try {
         // borrow() can block while all query sessions are in use, and that wait counts against
         // the timeout.
         MinetraSessionIf session = pool.borrow();
         try {
            // The transaction only reads and is never committed; release() rolls it back because
            // it is still open.
            session.begin();
            MinetraXQueryCompilerIf compiler = session.createXQueryCompiler();
            // Arity 0 binds local:serviceUuid() with no arguments, and the args are ignored.
            compiler.setFunction(SERVICE_UUID, 0, new MinetraXQueryExtensionFunctionIf() {
               @Override
               public Object[] call(Iterator<? extends MinetraXQueryValueIf>[] args) {
                  return new Object[] {_serviceUuid};
               }
            });
            MinetraLibraryIf root = session.getDatabase().getRoot();
            LSSerializer serializer = root.createLSSerializer();
            // Without an XML declaration, serialized nodes can be joined into one result string.
            serializer.getDomConfig().setParameter("xml-declaration", false);
            StringBuilder result = new StringBuilder();
            MinetraXQueryQueryIf run = compiler.prepareQuery(query.getXQuery()).createQuery(root);
            // The filter acts twice: here it limits which documents the query may read, and in the
            // loop it drops result values that come from other documents.
            run.setFilter(StoreImpl.readable(filter));
            Iterator<? extends MinetraXQueryValueIf> values = run.execute();
            while (values.hasNext()) {
               MinetraXQueryValueIf value = values.next();
               if (StoreImpl.accept(filter, value)) {
                  // Nodes are serialized as XML and atomic values as strings, with no separator
                  // between them, so the values 1 and 2 give "12".
                  result.append(value.isNode() ? serializer.writeToString(value.asNode()) : value.asString());
               }
            }
            return result.toString();
         } finally {
            // The session goes back to the pool even after a failure or an interrupt, so the pool
            // does not run dry.
            pool.release(session);
         }
      } finally {
         // The filter is closed after the session is released, and also when borrow or compilation
         // failed.
         if (filter != null) {
            filter.close();
         }
      }
   }

   @Override
   public void stop() {
      // Running queries are interrupted, and a later runQuery is rejected at submit and returns a
      // failed status.
      _executor.shutdownNow();
   }

   public void setStore(Store store) {
      _store = store;
   }

   public void setFilterFactory(FilterFactory filterFactory) {
      _filterFactory = filterFactory;
   }

   public void setServiceUuid(String serviceUuid) {
      _serviceUuid = serviceUuid;
   }

   public void setFederationInstance(Instance federationInstance) {
      _federationInstance = federationInstance;
   }
}
