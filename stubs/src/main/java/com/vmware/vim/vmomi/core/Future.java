// Stand-in for the SOAP framework's result callback, which no registry serves: an asynchronous
// call hands its result or its failure to the Future it was given.
package com.vmware.vim.vmomi.core;

import java.util.concurrent.ExecutionException;

public interface Future<T> {
   /**
    * Waits for the call to finish; its failure comes back as ExecutionException.
    */
   T get() throws ExecutionException, InterruptedException;

   void set(T value);

   void setException(Exception e);
}
