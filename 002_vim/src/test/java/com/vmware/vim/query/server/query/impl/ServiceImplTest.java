/*
 * Checks that ServiceImpl.runQuery reports failure through its result, writes nothing and throws
 * nothing when its store was closed before the query runs.
 */
package com.vmware.vim.query.server.query.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.vim.query.server.query.Query;
import com.vmware.vim.query.server.store.SessionPool;
import com.vmware.vim.query.server.store.StoreFactory.ProviderLifeCycleListener;
import com.vmware.vim.query.server.store.impl.StoreImpl;

import java.io.StringWriter;
import java.util.Collections;

import org.junit.Test;

public class ServiceImplTest {

   @Test
   public void aQueryThatCannotRunFailsWithoutOutputOrException() {
      StoreImpl store = new StoreImpl(new SessionPool(null, "u", "p", "db", true, 1),
            new SessionPool(null, "u", "p", "db", false, 1), Collections.<ProviderLifeCycleListener> emptyList());
      // Closing the store before the service uses it is what keeps the query from running.
      store.close();
      ServiceImpl service = new ServiceImpl();
      service.setStore(store);
      Query query = new QueryFactoryImpl().createQuery("fn:concat(\"peer==\", local:serviceUuid())");
      query.setTimeout(10);
      StringWriter out = new StringWriter();
      try {
         assertTrue(service.runQuery(query, out).hasFailed());
         assertEquals("", out.toString());
      } finally {
         // Runs in finally, so the service is stopped even when an assertion fails.
         service.stop();
      }
   }
}
