package xDB.core;

import com.minetra.error.MinetraException;

/**
 * Generic base class for performing asynchronous  work in a session as a
 * background task. This worker is associated with a certain session
 * for its entire lifetime, hence its name.
 *
 * @param <T> the type of work items.
 */
public abstract class SessionWorker<T> implements Runnable {
  private final Server server;
  private final Session session;
  private final Thread thread;
  private int suspendCount;
  private boolean suspended;
  private boolean terminated;

  /**
   * Contructs the worker.
   *
   * @param server server in which to create a session
   * @param name   the name that the session and the thread should have
   */
  public SessionWorker(Server server, String name) {
    this.server = server;
    session = server.createSession();
    session.setSessionName(name);
    // The session is initialised and then left, so the worker thread can join it in run().
    session.initialize(0L, 0, null);
    session.leave();
    thread = server.createThread(this, name);
  }

  /**
   * Starts the worker, i.e. creates a new thread
   */
  public final void start() {
    thread.start();
  }

  /**
   * @return true if the worker thread is alive
   */
  public final boolean isAlive() {
    return thread.isAlive();
  }

  /**
   * This run() method implements the worker thread. It ends once the
   * worker has been marked as terminated.
   */
  public final void run() {
    // join the session created in the constructor
    try {
      session.join();
      while (true) {
        // A null item means the worker was terminated.
        T object = takeItem();
        if (object == null) {
          break;
        }
        processItem(object);
      }
    } finally {
      // Termination is marked even when processing throws, so callers waiting in suspend() are
      // woken.
      markTerminated();
    }
  }

  /**
   * Default implementation for processing work items. Begins a session
   * transaction, calls handleItem() and commits the transaction.
   *
   * @param object next item to process
   */
  public void processItem(T object) {
    // The commit happens only if handleItem() returns normally. Otherwise the transaction is
    // rolled back, and the exception propagates out of run() and ends the worker.
    session.begin();
    try {
      handleItem(session, object);
      session.commit(0);
    } finally {
      if (session.isOpen()) {
        session.rollback();
      }
    }
  }

  /**
   * Takes a work item on which to do work. The caller is blocked if no work
   * is available.
   */
  private synchronized T takeItem() {
    // Items are fetched only while no suspension is pending. Otherwise the thread waits until
    // another call on this worker notifies it.
    while (!terminated) {
      if (suspendCount == 0) {
        suspended = false;
        T object = fetchItem(server);
        if (object != null) {
          return object;
        }
      } else {
        // suspension requested: mark the worker as suspended
        suspended = true;
        // notify a thread that is waiting in suspend()
        notifyAll();
      }

      try {
        wait();
      } catch (InterruptedException ie) {
        throw new MinetraException(2, ie, new Object[]{"Unexpected interrupt"});
      }
    }
    return null;
  }

  /**
   * Fetches next work item.
   *
   * @param server server from which to fetch the item
   * @return next work item, or null if no work is available
   */
  public abstract T fetchItem(Server server);

  /**
   * Processes one work item.
   */
  public abstract void handleItem(Session session, T object);

  /**
   * Suspends the worker. This method blocks until the worker is suspended
   * or terminated.
   */
  public final synchronized void suspend() {
    // Suspensions nest, so each suspend() needs a matching resume() before the worker fetches
    // again.
    suspendCount++;
    // notify a thread that is waiting in takeItem()
    notifyAll();
    // remember interrupts so they can be restored afterwards
    boolean interrupted = false;
    while (true) {
      // The loop also ends if the thread is not running, so suspending a worker that has not
      // started or has already died returns at once.
      if (suspended || terminated || !thread.isAlive()) {
        break;
      }

      try {
        wait();
      } catch (InterruptedException e) {
        // The interrupt is recorded and the wait continues. The interrupt is restored after the
        // loop.
        interrupted = true;
      }
    }

    // reset the interrupted state if needed
    if (interrupted) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Resumes the worker after a suspend().
   */
  public final synchronized void resume() {
    suspendCount--;
    // notify a thread that is waiting in takeItem()
    notifyAll();
  }

  /**
   * Requests and waits for the worker to terminate, i.e. waits for it to
   * leave its run() method.
   */
  public final void terminate() {
    // The flag is only checked between items, so terminate() waits for the current item to finish.
    // It must not be called from the worker thread itself, because joining the current thread
    // never returns.
    markTerminated();
    boolean interrupted = false;
    while (true) {
      try {
        thread.join();
        break;
      } catch (InterruptedException ex) {
        interrupted = true;
      }
    }

    // reset the interrupted state if needed
    if (interrupted) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Requests the worker to terminate, but does not wait for termination to
   * actually have taken place.
   */
  public final void requestShutdown() {
    markTerminated();
  }

  private synchronized void markTerminated() {
    terminated = true;
    // notify a thread that is waiting in takeItem()
    notifyAll();
  }
}
