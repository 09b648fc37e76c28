package com.vmware.vim.query.server.store;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;
import com.vmware.vim.query.server.store.exception.StoreClosedException;
import com.vmware.vim.query.server.store.exception.StoreException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Sessions of the XML database, connected to one database as one user, at most a given number at
 * a time. A session is bound to one thread while it is borrowed.
 */
public class SessionPool {
   private final MinetraDriverIf _driver;
   private final String _user;
   private final String _password;
   private final String _database;
   private final boolean _readOnly;
   private final int _size;
   private final Deque<MinetraSessionIf> _idle = new ArrayDeque<MinetraSessionIf>();
   private final List<MinetraSessionIf> _all = new ArrayList<MinetraSessionIf>();
   private boolean _closed;

   public SessionPool(MinetraDriverIf driver, String user, String password, String database,
         boolean readOnly, int size) {
      _driver = driver;
      _user = user;
      _password = password;
      _database = database;
      _readOnly = readOnly;
      _size = size;
   }

   /**
    * Returns a session joined to this thread; it waits while all sessions are in use.
    */
   public synchronized MinetraSessionIf borrow() throws StoreException {
      while (!_closed && _idle.isEmpty() && _all.size() >= _size) {
         try {
            wait();
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new StoreException("Interrupted waiting for a session");
         }
      }
      if (_closed) {
         throw new StoreClosedException("Session pool is closed");
      }
      MinetraSessionIf session = _idle.poll();
      if (session != null) {
         session.join();
         return session;
      }
      try {
         session = _driver.createSession();
         session.connect(_user, _password, _database);
         session.setReadOnlyMode(_readOnly);
      } catch (MinetraException e) {
         if (session != null) {
            session.terminate();
         }
         throw new StoreException("Cannot open a session on database " + _database, e);
      }
      _all.add(session);
      return session;
   }

   /**
    * Takes back a borrowed session, rolling back a transaction it left open.
    */
   public void release(MinetraSessionIf session) {
      if (session.isOpen()) {
         session.rollback();
      }
      synchronized (this) {
         session.leave();
         if (_closed) {
            _all.remove(session);
            session.terminate();
         } else {
            _idle.push(session);
         }
         notifyAll();
      }
   }

   /**
    * Hands out no more sessions and ends the idle ones; the borrowed ones end when they are
    * released.
    */
   public synchronized void close() {
      _closed = true;
      for (MinetraSessionIf session : _idle) {
         _all.remove(session);
         session.terminate();
      }
      _idle.clear();
      notifyAll();
   }

   /**
    * Waits until the time (System.currentTimeMillis) for the borrowed sessions of a closed pool
    * to come back; returns whether none is left.
    */
   public synchronized boolean awaitReleased(long until) {
      long left;
      while (!_all.isEmpty() && (left = until - System.currentTimeMillis()) > 0) {
         try {
            wait(left);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            break;
         }
      }
      return _all.isEmpty();
   }

   /**
    * Ends every session, borrowed or not.
    */
   public synchronized void terminate() {
      _closed = true;
      for (MinetraSessionIf session : _all) {
         session.terminate();
      }
      _all.clear();
      _idle.clear();
      notifyAll();
   }
}
