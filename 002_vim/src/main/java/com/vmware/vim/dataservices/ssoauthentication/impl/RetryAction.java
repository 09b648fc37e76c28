/*
 * Runs a subclass-supplied action under a shared read-write lock, setting up state first if needed
 * and retrying once after a reset when the action fails with NoPermissionException or
 * NotAuthenticatedException. Calls to doAction run concurrently under the read lock, while
 * setupInitialState and resetState run under the write lock, so no action overlaps a setup or
 * reset.
 */
package com.vmware.vim.dataservices.ssoauthentication.impl;

import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceCommunicationException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceFaultException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceNotFoundException;
import com.vmware.vim.sso.admin.exception.NoPermissionException;
import com.vmware.vim.sso.admin.exception.NotAuthenticatedException;
import com.vmware.vim.sso.admin.exception.ServiceException;

import java.util.concurrent.locks.ReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class RetryAction<T> {
   private static final Log _log = LogFactory.getLog(RetryAction.class);

   public T execute() throws ServiceException, ServiceCommunicationException, ServiceNotFoundException, ServiceFaultException {
      ReadWriteLock lock = getLock();
      // Every path leaves exactly one read hold at the end of the try, which the outer finally
      // releases.
      lock.readLock().lock();
      try {
         if (!isInitialized()) {
            // A read hold cannot be upgraded, so it is dropped before taking the write lock;
            // isInitialized is checked again because another thread may set up state in that gap.
            lock.readLock().unlock();
            lock.writeLock().lock();
            try {
               if (!isInitialized()) {
                  setupInitialState();
               }
            } finally {
               // Taking the read lock before releasing the write lock downgrades without a gap,
               // even when setup or reset throws.
               lock.readLock().lock();
               lock.writeLock().unlock();
            }
         }
         try {
            return doAction();
         } catch (NoPermissionException e) {
            if (_log.isDebugEnabled()) {
               _log.debug("Caught retry-able exception while talking to SSO " + e);
            }
         } catch (NotAuthenticatedException e) {
            if (_log.isDebugEnabled()) {
               _log.debug("Caught retry-able exception while talking to SSO " + e);
            }
         }
         // Only the two caught exceptions reach this point; the second doAction is not caught, so
         // a repeated failure goes to the caller.
         lock.readLock().unlock();
         lock.writeLock().lock();
         try {
            resetState();
         } finally {
            lock.readLock().lock();
            lock.writeLock().unlock();
         }
         return doAction();
      } catch (RuntimeException e) {
         throw new ServiceCommunicationException(e);
      } finally {
         lock.readLock().unlock();
      }
   }

   protected abstract T doAction() throws ServiceException;

   protected abstract void resetState() throws ServiceCommunicationException,
                                       ServiceNotFoundException, ServiceFaultException;

   protected abstract void setupInitialState() throws ServiceCommunicationException,
                                       ServiceNotFoundException, ServiceFaultException;

   protected abstract boolean isInitialized();

   protected abstract ReadWriteLock getLock();

}
