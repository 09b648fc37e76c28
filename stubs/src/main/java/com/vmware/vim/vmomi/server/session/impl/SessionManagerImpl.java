// Stand-in for the SOAP framework's session manager, which no registry serves: sessions kept in
// memory under random ids, until they are closed.
package com.vmware.vim.vmomi.server.session.impl;

import com.vmware.vim.vmomi.server.session.Session;
import com.vmware.vim.vmomi.server.session.SessionAuthData;
import com.vmware.vim.vmomi.server.session.SessionManager;
import com.vmware.vim.vmomi.server.session.SessionObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class SessionManagerImpl implements SessionManager {
   private final Map<String, SessionImpl> _sessions = new ConcurrentHashMap<String, SessionImpl>();

   @Override
   public Session createSession() {
      SessionImpl session = new SessionImpl(UUID.randomUUID().toString());
      _sessions.put(session.getId(), session);
      return session;
   }

   @Override
   public Session getSession(String id) {
      return _sessions.get(id);
   }

   private class SessionImpl implements Session {
      private final String _id;
      private final AtomicBoolean _closed = new AtomicBoolean();
      private final Map<String, SessionObject> _objects = new ConcurrentHashMap<String, SessionObject>();
      private volatile SessionAuthData _authData;

      SessionImpl(String id) {
         _id = id;
      }

      /**
       * Sessions are not locked while in use here, so there is nothing to hand back.
       */
      @Override
      public void returnSession() {
      }

      @Override
      public void closeSession() {
         if (!_closed.compareAndSet(false, true)) {
            return;
         }
         _sessions.remove(_id);
         if (_authData != null) {
            _authData.sessionClosed();
         }
         for (SessionObject obj : new ArrayList<SessionObject>(_objects.values())) {
            obj.sessionClosed();
         }
      }

      @Override
      public String getId() {
         return _id;
      }

      @Override
      public SessionAuthData getAuthData() {
         return _authData;
      }

      @Override
      public void setAuthData(SessionAuthData authData) {
         _authData = authData;
      }

      @Override
      public boolean isClosed() {
         return _closed.get();
      }

      @Override
      public void putSessionObject(String key, SessionObject obj) {
         _objects.put(key, obj);
      }

      @Override
      public SessionObject getSessionObject(String key) {
         return _objects.get(key);
      }
   }
}
