/*
 * Keeps one Latch per page id in a map guarded by this manager's monitor, and a page has an entry
 * only while some thread holds it. Lock calls wait in await until no other thread blocks them,
 * then add to the counts. unlockPage takes one hold off, drops the entry once it is free and wakes
 * every waiting thread.
 */
package xDB.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Short-term page latches that keep a page image consistent while a thread changes it. A latch
 * is held shared by any number of threads or exclusively by one; the holder of the exclusive
 * latch may take it again, shared or exclusive. Each lock call is ended by one unlockPage.
 */
public final class LatchManager {

    private static final class Latch {
        Thread owner;
        /**
         * Counts the owner's nested holds, including shared requests the owner makes while it
         * holds the latch exclusively.
         */
        int exclusive;
        /**
         * Per-thread count of shared holds.
         */
        final Map<Thread, Integer> shared = new HashMap<Thread, Integer>(4);

        boolean isFree() {
            return owner == null && shared.isEmpty();
        }

        boolean sharedByOthers(Thread me) {
            // Whether another thread holds the latch shared; the caller's own shared hold is not
            // counted, so a thread can go exclusive only as the sole shared holder.
            return shared.size() > (shared.containsKey(me) ? 1 : 0);
        }
    }

    private final Map<Long, Latch> latches = new HashMap<Long, Latch>();

    public synchronized void lockPageShared(long id) {
        Thread me = Thread.currentThread();
        Latch latch = await(id, me, false);
        // The owner's shared request is counted as one more exclusive hold, so its unlockPage goes
        // down the owner path.
        if (latch.owner == me)
            latch.exclusive++;
        else
            latch.shared.merge(me, 1, Integer::sum);
    }

    public synchronized void lockPageExclusive(long id) {
        Thread me = Thread.currentThread();
        Latch latch = await(id, me, true);
        latch.owner = me;
        latch.exclusive++;
    }

    /**
     * Takes the exclusive latch only if no other thread holds the latch.
     */
    synchronized boolean tryLockPageExclusive(long id) {
        Thread me = Thread.currentThread();
        Latch latch = latches.get(id);
        // Unlike await this never waits: any hold by another thread gives false at once.
        if (latch != null && ((latch.owner != null && latch.owner != me) || latch.sharedByOthers(me)))
            return false;
        if (latch == null) {
            latch = new Latch();
            latches.put(id, latch);
        }
        latch.owner = me;
        latch.exclusive++;
        return true;
    }

    public synchronized void unlockPage(long id) {
        Thread me = Thread.currentThread();
        Latch latch = latches.get(id);
        if (latch == null)
            throw new IllegalStateException("Page " + Long.toHexString(id) + " is not latched");
        // While this thread owns the latch, each unlock comes off the exclusive count first, even
        // one matching a shared lock taken earlier.
        if (latch.owner == me) {
            if (--latch.exclusive == 0)
                latch.owner = null;
        } else {
            Integer count = latch.shared.get(me);
            if (count == null)
                throw new IllegalStateException("Page " + Long.toHexString(id) + " is not latched by this thread");
            if (count == 1)
                latch.shared.remove(me);
            else
                latch.shared.put(me, count - 1);
        }
        if (latch.isFree())
            latches.remove(id);
        // All waiters are woken because any of them might now proceed; each checks its own
        // condition again in await.
        notifyAll();
    }

    private Latch await(long id, Thread me, boolean exclusive) {
        boolean interrupted = false;
        Latch latch;
        while (true) {
            latch = latches.get(id);
            // The new entry is marked held by the caller within the same synchronized call, so no
            // other thread sees it free.
            if (latch == null) {
                latch = new Latch();
                latches.put(id, latch);
                break;
            }
            // A shared request waits only for another exclusive owner; an exclusive one also waits
            // for other threads' shared holds.
            boolean held = latch.owner != null && latch.owner != me;
            if (!held && !(exclusive && latch.sharedByOthers(me)))
                break;
            try {
                wait();
            } catch (InterruptedException e) {
                // The interrupt is remembered and waiting goes on, so the latch is still taken;
                // the flag is set again afterwards.
                interrupted = true;
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
        return latch;
    }
}
