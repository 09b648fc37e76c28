/*
 * Fetches the trusted root certificates through an SSO admin client, caches them in a volatile
 * array and pushes each fetched set to the registered consumers. getTrustedRootCertificates
 * returns the cached array unless it is empty or a refresh is asked for. Otherwise it clears the
 * cache and runs a retrieval callable on the caller's thread. When retrieval fails, the callable
 * reschedules itself on a single-thread scheduler after the configured interval, and an atomic
 * flag keeps a second retry from being queued while one is waiting. The admin client is created
 * lazily on the first attempt and then reused.
 */
package com.vmware.vim.dataservices.ssoauthentication.impl;

import com.vmware.vim.dataservices.ssoauthentication.AdminClientFactoryWrapper;
import com.vmware.vim.dataservices.ssoauthentication.CertificateConsumer;
import com.vmware.vim.dataservices.ssoauthentication.CertificateProvider;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.exception.ServiceException;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves the trusted root certificates from SSO and pushes them to registered consumers.
 */
public class CertificateProviderImpl implements CertificateProvider {
   private static final Log _log = LogFactory.getLog(CertificateProviderImpl.class);

   private AdminClientFactoryWrapper _adminClientFactoryWrapper;
   /**
    * Volatile so the double-checked lazy creation in retrieveTrustedCertificates publishes a fully
    * built client to other threads.
    */
   private volatile AdminClient _adminClient;
   /**
    * Null means nothing has been retrieved yet or a refresh cleared it. Each retrieval replaces
    * the whole array and never edits it in place.
    */
   private volatile X509Certificate[] _trustedCerts;
   /**
    * Created lazily and only read or changed while holding the lock on this instance, which the
    * push to consumers also holds.
    */
   private List<CertificateConsumer> _consumers;
   /**
    * One scheduler thread runs every background retry. A failed call schedules another attempt
    * unless one is already pending, and there is no retry limit.
    */
   private final ScheduledExecutorService _scheduler = Executors.newScheduledThreadPool( 1 );
   /**
    * Set when a retry is scheduled and cleared when that retry starts running, so a failure that
    * happens in the meantime does not queue another retry.
    */
   private final AtomicBoolean _retryPending = new AtomicBoolean(false);
   /**
    * Stays 0 if never set, which schedules retries with no delay.
    */
   private int _retryIntervalSeconds;

   public void setAdminClientFactoryWrapper(AdminClientFactoryWrapper adminClientFactoryWrapper)
         throws ServiceException {
      _adminClientFactoryWrapper = adminClientFactoryWrapper;
   }

   public void setRetryIntervalSeconds(final int retryIntervalSeconds)
   {
      this._retryIntervalSeconds = retryIntervalSeconds;
   }

   /**
    * register CertificateConsumer, Used by CertificateProvider to push refreshed certificates
    * to consumers
    */
   public void registerCertificateConsumer(final CertificateConsumer consumer) {
      if (consumer == null) {
         return;
      }
      synchronized (this) {
         if (_consumers == null) {
            _consumers = new ArrayList<CertificateConsumer>();
         }
         // The check uses equals, so a consumer registered twice still gets each update only once.
         if (!_consumers.contains(consumer)) {
            if (_log.isDebugEnabled()) {
               _log.debug("Added certificate consumer to refresh certificates - "
                     + consumer.toString());
            }
            _consumers.add(consumer);
         }
      }
   }

   /**
    * get the Trusted Root Certificates
    */
   public X509Certificate[] getTrustedRootCertificates(final boolean refresh) {
      // Reads the volatile field once, so the check and the return use the same array.
      X509Certificate[] certs = this._trustedCerts;
      if (certs != null && !refresh) {
         return certs;
      }
      try {
         // Clearing first means a failed fetch returns null rather than stale certificates.
         // Concurrent callers that see null also start their own fetch.
         this._trustedCerts = null;
         // A fresh callable has _scheduled false, so this direct call never clears a pending retry
         // flag.
         final boolean rslt = new CertificateRetrievalCallable().call();
         if (!rslt && _log.isDebugEnabled()) {
            _log.debug("Failed to get certificates. Continuing attempting refresh certificates in background");
         }
      } catch  (final Exception e) {
         if ( _log.isWarnEnabled()) {
            _log.warn(e.getClass().getName() + " attempting Certificate refresh");
         }
      }
      // Reads again after the attempt. The result is null on failure unless a background retry has
      // filled the cache in the meantime.
      certs = this._trustedCerts;
      return certs;
   }

   private class CertificateRetrievalCallable implements Callable<Boolean> {
      /**
       * Becomes true once this instance is handed to the scheduler and stays true, because every
       * later retry reuses the same instance.
       */
      private boolean _scheduled;

      private boolean retrieveTrustedCertificates() {
         try {
            AdminClient aClient = _adminClient;
            if (aClient == null) {
               synchronized (CertificateProviderImpl.this) {
                  aClient = _adminClient;
                  if (aClient == null) {
                     // If creation throws, _adminClient stays null and the next attempt tries to
                     // create it again.
                     _adminClient = aClient = _adminClientFactoryWrapper.createAdminClient();
                  }
               }
            }
            final Set<X509Certificate> trustedCertsSet =
                  aClient.getServerConfigurator().getTrustedCertificates();
            final X509Certificate[] trustedCerts =
                  trustedCertsSet.toArray(new X509Certificate[trustedCertsSet.size()]);
            // The cache is published before consumers are notified, so readers can see new
            // certificates before every consumer has them.
            _trustedCerts = trustedCerts;

            // Holding the instance lock stops registerCertificateConsumer from changing the list
            // during iteration. Consumer callbacks therefore run under that lock.
            synchronized (CertificateProviderImpl.this) {
               if (_consumers != null) {
                  for (final CertificateConsumer cc : _consumers) {
                     // If a consumer throws, the consumers after it are skipped and the attempt
                     // counts as failed, which schedules a retry even though the cache was already
                     // updated.
                     cc.updateCertificate(trustedCerts);
                     if (_log.isDebugEnabled()) {
                        _log.debug("Updated root certificates to consumer - " + cc.toString());
                     }
                  }
               }
            }
            if (_log.isDebugEnabled()) {
               _log.debug("Successfully retrieved and updated trusted root certificates");
            }
            return true;
         } catch (final RuntimeException e) {
            if (_log.isWarnEnabled()) {
               _log.warn("Failed to retrieve trusted root certificates. Retrying in "
                     + _retryIntervalSeconds + "s", e);
            }
         } catch (final Exception e) {
            if (_log.isWarnEnabled()) {
               _log.warn("Failed to retrieve trusted root certificates. Retrying in "
                     + _retryIntervalSeconds + "s", e);
            }
         }
         return false;
      }

      public Boolean call() throws Exception {
         // A scheduled run clears the flag before it tries, so its own failure can queue the next
         // retry.
         if (_scheduled) {
            _retryPending.set(false);
         }
         final boolean rslt = retrieveTrustedCertificates();
         // Example: two callers fail at about the same time. The first flips the flag from false
         // to true and schedules a retry. The second sees true and only logs.
         if (!rslt && _retryPending.compareAndSet(false, true)) {
            if (_log.isDebugEnabled()) {
               _log.debug("Scheduling certificate refresh retry");
            }
            _scheduled = true;
            // The same instance is rescheduled, keeping _scheduled true for every later run.
            _scheduler.schedule(this, _retryIntervalSeconds, TimeUnit.SECONDS);
         } else if (!rslt) {
            if (_log.isDebugEnabled()) {
               _log.debug("Certificate refresh retry already pending");
            }
         } else {
            if (_log.isDebugEnabled()) {
               _log.debug("Certificate retrieval succeeded");
            }
         }
         return rslt;
      }
   }
}
