/*
 * Keeps one reference-counted principal per username for username-based query filters. The
 * principal is created through the SSO principal factory on first use and reused after that.
 * getPrincipal adds a reference and RemotePrincipal.returnPrincipal drops one; both calls, and
 * every reaper pass, hold this helper's monitor, so counts and map changes never interleave. After
 * init, a single-thread scheduler runs ReaperTask every reap interval. Each pass removes
 * principals that have no references and have been idle longer than the task timeout, notifies the
 * lifecycle manager, and closes them. Setters belong before init, and non-superuser principals can
 * be created only after authInitialized is called.
 */
package com.vmware.vim.vcauthorization.impl.filter;

import com.vmware.vim.dataservices.ssoauthentication.SsoPrincipalFactory;
import com.vmware.vim.dataservices.ssoauthentication.exception.InvalidUserException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceCommunicationException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceFaultException;
import com.vmware.vim.dataservices.ssoauthentication.exception.ServiceNotFoundException;
import com.vmware.vim.query.server.authorization.InitializationCallback;
import com.vmware.vim.query.server.authorization.exception.AuthorizationException;
import com.vmware.vim.vcauthorization.Principal;
import com.vmware.vim.vcauthorization.PrincipalLifecycleManager;

import java.util.Calendar;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class manages the caching of principal data for a filter query, keyed by
 * username. Principals that are no longer referenced are reaped periodically once
 * they have been idle longer than the task timeout.
 */
public class RemotePrincipalHelper implements InitializationCallback.InitializationListener {

   private static final Log _log = LogFactory.getLog(RemotePrincipalHelper.class);

   // Map of UserNames to UserPrincipals.  These will expire.
   private final ConcurrentHashMap<String, RemotePrincipal> _remotePrincipalMap = new ConcurrentHashMap<String, RemotePrincipal>();

   // Seconds before checking for expirations
   private long _reapInterval = 300;

   // Seconds an unreferenced principal may stay idle before it is reaped
   private long _taskTimeout = 20 * 60;

   /**
    * Injected; getPrincipal uses the factory to create principals and the lifecycle manager to
    * announce them, so both must be set first.
    */
   private SsoPrincipalFactory _ssoPrincipalFactory;
   private PrincipalLifecycleManager _plMgr;

   /**
    * One thread, so reaper passes never run concurrently.
    */
   private final ScheduledExecutorService _service = Executors.newSingleThreadScheduledExecutor();
   /**
    * Volatile because authInitialized may run on a different thread from the one creating
    * principals.
    */
   private volatile boolean _authInitialized = false;

   public void init() {
      // Only the first pass is scheduled here; each pass schedules the next using the current
      // _reapInterval, so a later setReapInterval applies from the following pass.
      _service.schedule(new ReaperTask(this), _reapInterval, TimeUnit.SECONDS);
   }

   public void shutdown() {
      // Stops the executor from accepting new passes; cached principals are not closed here.
      _service.shutdown();
   }

   public void authInitialized() {
      _authInitialized = true;
   }

   /**
    * Holds the number of open filters using the principal and the time it was last taken or
    * returned; both change under the helper's monitor, the same lock ReaperTask holds.
    */
   class RemotePrincipal {
      private final RemotePrincipalHelper _helper;
      private final Principal _principal;
      private volatile int _refCnt = 0;
      private volatile Calendar _lastAccessed = Calendar.getInstance();

      private RemotePrincipal(Principal principal, RemotePrincipalHelper helper) {
         this._helper = helper;
         this._principal = principal;
      }

      private void incRef() {
         synchronized (_helper) {
            _refCnt++;
            _lastAccessed = Calendar.getInstance();
         }
      }

      /**
       * Stamping the time on return makes the idle timeout count from the last release, not from
       * creation.
       */
      void returnPrincipal() {
         synchronized (_helper) {
            _lastAccessed = Calendar.getInstance();
            _refCnt--;
         }
      }

      Principal getPrincipal() {
         return _principal;
      }
   }

   /**
    * Synchronized so two calls for the same new username cannot both create a principal. Example:
    * the first call for a user creates it with a count of 1 and a second call reuses it at 2.
    * After both filters close, the count is 0 and the reaper may drop it once it has been idle
    * past the timeout.
    */
   synchronized RemotePrincipal getPrincipal(String username)
         throws AuthorizationException {

      RemotePrincipal userPrincipal;
      if (_remotePrincipalMap.containsKey(username)) {
         userPrincipal = _remotePrincipalMap.get(username);
         userPrincipal.incRef();
      } else {
         if (_log.isDebugEnabled()) {
            _log.debug("Creating new remote principal for: "
                  + username);
         }

         boolean isSuperUser = false;
         // A username with this prefix is treated as a superuser, which skips the initialization
         // gate and uses the factory's superuser method.
         if (username.startsWith("XXX-SuperUser-")) {
            isSuperUser = true;
         }

         // If creation throws, nothing is cached and the lifecycle manager is not notified, so the
         // next call for that username tries again.
         Principal p = createPrincipalForUser(isSuperUser, username);
         userPrincipal = new RemotePrincipal(p, this);
         userPrincipal.incRef();
         _remotePrincipalMap.put(username, userPrincipal);
         // The lifecycle manager hears of the principal only after it is in the map.
         _plMgr.notifyAdd(p, isSuperUser);
      }

      return userPrincipal;
   }

   private Principal createPrincipalForUser(final boolean isSuperUser,
         final String username)
         throws AuthorizationException {
      // Before authInitialized, only superuser principals may be created; any other user fails
      // with AuthorizationException.
      if (!_authInitialized && !isSuperUser) {
         throw new AuthorizationException(
               "Auth cache not initialized");
      }

      if (isSuperUser) {
         return _ssoPrincipalFactory
               .createSuperUserPrincipal(username);
      } else {
         try {
            // Each of the four SSO failures is logged and rethrown wrapped in
            // AuthorizationException; unchecked exceptions pass through unchanged.
            return _ssoPrincipalFactory
                  .createUserPrincipal(username);
         } catch (InvalidUserException e) {
            if (_log.isErrorEnabled()) {
               _log.error("Failed to resolve user "
                     + username, e);
            }
            throw new AuthorizationException(e);
         } catch (ServiceFaultException e) {
            if (_log.isErrorEnabled()) {
               _log.error("Failed to resolve user "
                     + username, e);
            }
            throw new AuthorizationException(e);
         } catch (ServiceCommunicationException e) {
            if (_log.isErrorEnabled()) {
               _log.error("Failed to resolve user "
                     + username, e);
            }
            throw new AuthorizationException(e);
         } catch (ServiceNotFoundException e) {
            if (_log.isErrorEnabled()) {
               _log.error("Failed to resolve user "
                     + username, e);
            }
            throw new AuthorizationException(e);
         }
      }
   }

   /**
    * Each pass scans the whole map once and then schedules the next pass on the same executor.
    */
   private class ReaperTask implements Callable<Void> {

      private final RemotePrincipalHelper _helper;

      ReaperTask(RemotePrincipalHelper helper) {
         this._helper = helper;
      }

      @Override
      public Void call() {
         try {
            // Holding the helper's monitor blocks getPrincipal and every count change for the
            // whole pass, so no principal is handed out while it is being removed.
            synchronized (_helper) {
               if (_log.isDebugEnabled()) {
                  _log.debug("Reaping old principal data");
               }

               Calendar invokeTime = Calendar.getInstance();
               // This is a live view of the concurrent map, and removing entries while iterating
               // it is allowed.
               Set<String> users = _remotePrincipalMap.keySet();
               for (String user : users) {
                  RemotePrincipal p = _remotePrincipalMap.get(user);
                  if (p._refCnt == 0) {
                     // Example: with the default timeout of 1200 seconds, a principal returned
                     // 1,300,000 ms ago is removed, while one returned 1,100,000 ms ago stays.
                     if (invokeTime.getTimeInMillis()
                           - p._lastAccessed.getTimeInMillis() > _taskTimeout * 1000) {

                        if (_log.isInfoEnabled()) {
                           _log.info("Timed out remote principal: "
                                 + user);
                        }

                        // The principal leaves the map before it is announced as removed and
                        // closed.
                        _remotePrincipalMap.remove(user);
                        _plMgr.notifyRemove(p.getPrincipal());
                        p.getPrincipal().close();
                     }
                  }
               }

               _service.schedule(this, _reapInterval, TimeUnit.SECONDS);
            }

            return null;
         } catch (Throwable t) {
            if (_log.isErrorEnabled()) {
               _log.error("Caught unexpected exception:", t);
            }
            // A failed pass still schedules the next one, so reaping does not stop after one
            // error.
            _service.schedule(this, _reapInterval, TimeUnit.SECONDS);
            return null;
         }
      }
   }

   /**
    * In seconds; see init for when a new value takes effect.
    */
   public void setReapInterval(long reapInterval) {
      this._reapInterval = reapInterval;
   }

   /**
    * Idle time in seconds before an unreferenced principal is reaped; read on each pass.
    */
   public void setTaskTimeout(long taskTimeout) {
      this._taskTimeout = taskTimeout;
   }

   public void setPrincipalLifecycleMgr(PrincipalLifecycleManager plMgr) {
      _plMgr = plMgr;
   }

   public void setSsoPrincipalFactory(SsoPrincipalFactory ssoPrincipalFactory) {
      this._ssoPrincipalFactory = ssoPrincipalFactory;
   }
}
