/*
 * Supplies a value of type T, given a session pool and an invalidation callback.
 */
package com.vmware.vim.vcauthorization.impl.provider;

import com.vmware.vim.query.server.store.SessionPool;
import com.vmware.vim.vcauthorization.impl.InvalidationCallback;

public interface StoreCache<T>
{
   void setInvalidationCallback(InvalidationCallback callback);
   void setSessionPool(SessionPool pool);
   T get();
}
