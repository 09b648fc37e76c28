// Stand-in for the SOAP framework's client, which no registry serves. It hands out an Apache
// HttpClient set up from its HttpConfiguration, and stubs for the binding interfaces; a stub is
// the in-memory stand-in of the outside server (com.vmware.vim.binding.impl.*), not a SOAP call.
package com.vmware.vim.vmomi.client;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.impl.ClientImpl;

import java.net.URI;
import java.util.concurrent.Executor;

public interface Client {
   <T> T createStub(Class<T> type, ManagedObjectReference ref);

   /**
    * @return an HttpProtocolBinding, whose getImpl() is the client's DefaultHttpClient
    */
   Object getBinding();

   void shutdown();

   class Factory {
      /**
       * @param version the API version's marker class; the stand-ins answer every version
       * @param executor runs the asynchronous calls; null runs them in the caller's thread
       */
      public static Client createClient(URI uri, Class<?> version, Executor executor,
                                        HttpConfiguration config) {
         return new ClientImpl(uri, executor, config);
      }
   }
}
