/*
 * Checks which stored providers PurgeProviders.purge() resets for a given comma-separated product
 * list. The list is written into the class's private static field by reflection, as main would set
 * it. A fresh PurgeProviders then gets a fake Store that records each providerUuid it is asked to
 * reset, in the order getProvider() lists them. The tests cover case-insensitive matching, items
 * that are not trimmed, an empty item matching a provider whose product is null, and a provider
 * the store no longer knows ending the run.
 */
package com.vmware.vim.dataservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;
import com.vmware.vim.query.server.authorization.DocumentFilter;
import com.vmware.vim.query.server.provider.VmomiAtomPullFeedImpl;
import com.vmware.vim.query.server.store.PreparedQuery;
import com.vmware.vim.query.server.store.QueryResultIterator;
import com.vmware.vim.query.server.store.SessionPool;
import com.vmware.vim.query.server.store.Store;
import com.vmware.vim.query.server.store.StoreFactory.DocumentChangeListenerFactory;
import com.vmware.vim.query.server.store.exception.ProviderNotFoundException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Which providers purge() resets, given the product list main() was started with.
 */
public class PurgeProvidersTest {

   /** Knows the providers it is given, and records which it resets; "gone" is no longer stored. */
   private static class Providers implements Store {
      /**
       * Returned as-is by getProvider(), so the purge sees providers in constructor order.
       */
      final List<ProviderConfiguration> providers = new ArrayList<ProviderConfiguration>();
      /**
       * UUIDs passed to resetProviderContent, in call order; the tests compare this list with the
       * expected one.
       */
      final List<String> reset = new ArrayList<String>();

      /**
       * Takes product and uuid in pairs; an odd count would read past the end of the array. A null
       * product gives a provider with no product.
       */
      Providers(String... productAndUuid) {
         for (int i = 0; i < productAndUuid.length; i += 2) {
            ProviderConfiguration config = new ProviderConfiguration();
            config.setProduct(productAndUuid[i]);
            config.setProviderUuid(productAndUuid[i + 1]);
            providers.add(config);
         }
      }

      public List<ProviderConfiguration> getProvider() {
         return providers;
      }

      public void resetProviderContent(ProviderConfiguration config) throws ProviderNotFoundException {
         // A uuid of "gone" makes this provider behave as one the store has lost: it throws and is
         // not recorded.
         if (config.getProviderUuid().equals("gone")) {
            throw new ProviderNotFoundException("gone");
         }
         reset.add(config.getProviderUuid());
      }

      /**
       * Each remaining Store method throws, so a purge that used anything but getProvider and
       * resetProviderContent would fail the test.
       */
      public PreparedQuery createPreparedQuery(String xquery, String name) {
         throw new UnsupportedOperationException();
      }

      public QueryResultIterator query(PreparedQuery q, Map<String, ?> v, DocumentFilter f, SessionPool p) {
         throw new UnsupportedOperationException();
      }

      public QueryResultIterator query(PreparedQuery q, Map<String, ?> v, String l, DocumentFilter f, SessionPool p) {
         throw new UnsupportedOperationException();
      }

      public SessionPool getQueryPool() {
         throw new UnsupportedOperationException();
      }

      public SessionPool getProviderPool() {
         throw new UnsupportedOperationException();
      }

      public void registerProvider(ProviderConfiguration config) {
         throw new UnsupportedOperationException();
      }

      public long getGeneration(ProviderConfiguration config) {
         throw new UnsupportedOperationException();
      }

      public void update(VmomiAtomPullFeedImpl feed) {
         throw new UnsupportedOperationException();
      }

      public void addDocumentChangeListenerFactory(String id, DocumentChangeListenerFactory f) {
         throw new UnsupportedOperationException();
      }

      public void close() {
      }
   }

   /**
    * Returns the store's own reset list, so a second purge on the same store would append to it.
    */
   private static List<String> purge(String products, Providers store) throws Exception {
      // main sets the list before the context makes the bean
      Field field = PurgeProviders.class.getDeclaredField("_providers");
      field.setAccessible(true);
      // The target is null because the field is static.
      field.set(null, products);
      PurgeProviders purge = new PurgeProviders();
      purge.setStore(store);
      purge.purge();
      return store.reset;
   }

   @Test
   public void resetsTheNamedProductsIgnoringCaseButNotSpaces() throws Exception {
      Providers store = new Providers("vpx", "v1", "SRM", "s1", "vpx", "v2", "sso", "o1", null, "n1");
      // VPX and srm match vpx and SRM regardless of case, giving v1, s1, v2 in store order; sso
      // and the provider with a null product are left alone.
      assertEquals(Arrays.asList("v1", "s1", "v2"), purge("VPX,srm", store));
      // In "vpx, srm" the second item keeps its leading space, so SRM no longer matches and only
      // the two vpx providers are reset.
      assertEquals(Arrays.asList("v1", "v2"), purge("vpx, srm", new Providers("vpx", "v1", "SRM", "s1", "vpx", "v2")));
      // an empty item matches a provider without a product
      assertEquals(Arrays.asList("n1"), purge(",nothing", new Providers("vpx", "v1", null, "n1")));
      // An empty product list resets nothing here.
      assertEquals(Arrays.asList(), purge("", new Providers("vpx", "v1")));
   }

   @Test
   public void aProviderNoLongerStoredStopsThePurge() throws Exception {
      // The second provider is the missing one, so only v1 may be reset before the purge stops.
      Providers store = new Providers("vpx", "v1", "vpx", "gone", "vpx", "v3");
      try {
         purge("vpx", store);
         fail("the purge must stop at the missing provider");
      } catch (IllegalStateException e) {
         // The purge wraps the store's ProviderNotFoundException in an IllegalStateException
         // rather than skipping the provider.
         assertTrue(e.getCause() instanceof ProviderNotFoundException);
      }
      // v3, which comes after the missing provider, was never reset.
      assertEquals(Arrays.asList("v1"), store.reset);
   }
}
