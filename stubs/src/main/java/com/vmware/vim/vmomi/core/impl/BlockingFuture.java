// Stand-in for the SOAP framework's blocking result callback, which no registry serves: get()
// waits until the call has set a result or a failure.
package com.vmware.vim.vmomi.core.impl;

import com.vmware.vim.vmomi.core.Future;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

public class BlockingFuture<T> implements Future<T> {
   private final CountDownLatch _done = new CountDownLatch(1);
   private T _value;
   private Exception _error;

   @Override
   public T get() throws ExecutionException, InterruptedException {
      _done.await();
      if (_error != null) {
         throw new ExecutionException(_error);
      }
      return _value;
   }

   @Override
   public void set(T value) {
      _value = value;
      _done.countDown();
   }

   @Override
   public void setException(Exception e) {
      _error = e;
      _done.countDown();
   }
}
