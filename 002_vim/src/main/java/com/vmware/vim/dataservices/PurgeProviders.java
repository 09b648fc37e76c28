/*
 * Command-line tool that resets the content of every provider whose product name appears in a
 * comma-separated list. main stores the list from its second argument in a static field, then
 * builds a Spring context from the XML file named by the first argument. main calls neither purge
 * nor destroy directly, so any purge happens through the context as it creates and closes the
 * purgeProviders bean, which gets its Store through setStore. A failure while purging makes main
 * exit with code 1.
 */
package com.vmware.vim.dataservices;

import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;
import com.vmware.vim.query.server.store.Store;
import com.vmware.vim.query.server.store.exception.ProviderNotFoundException;
import com.vmware.vim.query.server.store.exception.StoreException;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class PurgeProviders {

   private static final Log _log = LogFactory.getLog(PurgeProviders.class);

   private Store _store;
   /**
    * Static so main can set it before the context creates the bean whose instance methods read it.
    */
   private static String _providers;
   private static final int EXIT_RESETPROV_FAILED = 1;

   /**
    * Any Throwable, whether from a short argument list or a failing context, gives exit code 1.
    * The context is closed in finally once it exists, and the process always ends through
    * System.exit.
    */
   public static void main(String[] args) throws StoreException, ProviderNotFoundException {
      int exitCode = 0;
      ClassPathXmlApplicationContext context = null;
      try {
         if (args.length < 2) {
            throw new IllegalArgumentException(
                  "Missing required arguments. Either purge.xml or providers to reset is not supplied"
                  );
         }
         // Assigned before the context is created, so the value is already in place when the
         // bean's methods run.
         _providers = args[1];
         context =
            new ClassPathXmlApplicationContext(args[0]);
         // The returned bean is not used; the call only requires the context to have built it.
         context.getBean("purgeProviders");
      } catch (Throwable t) {
         if (_log.isErrorEnabled()) {
            _log.error("Error: ", t);
            _log.error("Reset Providers Failed");
         }
         exitCode = EXIT_RESETPROV_FAILED;
      } finally {
         if (context != null) {
            context.close();
         }
      }
      _log.info("Exiting with code" + exitCode + "after Reset Providers");
      System.exit(exitCode);
   }

   /**
    * Resets one provider's content in the store. A missing provider is logged and rethrown as
    * IllegalStateException carrying the UUID and product, which ends the loop in purge at that
    * provider.
    */
   public void purgeProvider(ProviderConfiguration provider,
         String product) throws StoreException, Exception {
      try {
         _store.resetProviderContent(provider);
      } catch (ProviderNotFoundException e) {
         _log.error("Provider not found: " + provider.getProviderUuid()
               + "for Product :" + product);
         throw new IllegalStateException(
               "Provider not found :" + provider.getProviderUuid()
               + " for product: " + product, e);
      }
   }

   public void purge() throws StoreException, Exception {
      if (_log.isInfoEnabled()) {
         _log.info("Started purging providers...");
      }

      String productNames = _providers;
      boolean resetAllProvs = false;
      /* Decide which providers to purge based on product names passed */
      boolean hasProductNames = (productNames != null && !productNames
            .isEmpty());

      // Names are lower-cased and split only on commas, with spaces kept, e.g. "ESX,vc" gives
      // {esx, vc}. A null or empty list leaves hasProductNames false, and then nothing is purged.
      HashSet<String> productNameSet = null;
      if (hasProductNames) {
         productNameSet = new HashSet<String>();

         String[] nameAry = productNames.toLowerCase().split(",");
         Collections.addAll(productNameSet, nameAry);
      }

      if (hasProductNames) {
         productNames = productNames.toLowerCase();
         if (_log.isInfoEnabled()) {
            _log.info("List of Products to purge providers: " + productNames);
         }
      }

      // Every provider in the store is visited, and those not in the set are only logged at debug
      // level.
      List<ProviderConfiguration> providers = _store.getProvider();
      for (ProviderConfiguration provider : providers) {
         String product = provider.getProduct();
         // A null product compares as the empty string, which matches only an empty entry in the
         // list, e.g. the middle one from "a,,b".
         if (product != null) {
            product = product.toLowerCase();
         } else {
            product = "";
         }

         if (hasProductNames && productNameSet.contains(product)) {
            if (_log.isInfoEnabled()) {
               _log.info("Purging by product provider: " + provider.getProviderUuid()
                     + " for Product: " + product);
            }
            purgeProvider(provider, product);
         } else {
            if (_log.isDebugEnabled()) {
               _log.debug("Skipping purging provider: " + provider.getProviderUuid()
                     + " for Product: " + product);
            }
         }
      }

      if (_log.isInfoEnabled()) {
         _log.info("Completed purging providers.");
      }
   }

   /**
    * Closes the injected store; nothing in this class calls it.
    */
   public void destroy() {
      _store.close();
   }

   public Store getStore() {
      return _store;
   }

   public void setStore(Store store) {
      _store = store;
   }


}
