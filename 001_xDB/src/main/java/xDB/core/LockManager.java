/*
 * Grants page locks keyed by a long id to sessions in three modes: read, update and write.
 * Conflicting requests wait, with timeouts, abort checks and deadlock detection. One ReentrantLock
 * guards a linear-hashing table of RWLock entries. Each session's SessionLockInfo carries a
 * Condition of that lock, so a waiter blocks on its own condition and is signalled by wakeNext,
 * abort, pending work or deadlock detection. Each RWLock heads the list of its owners, and each
 * owner entry also links to that session's next owned lock, so releasing a session walks its own
 * chain of locks without table lookups. lock() finds or creates the entry and then adds, upgrades
 * or waits; endTransaction() releases everything, and unlockAll() downgrades update and write
 * holdings to read.
 */
package xDB.core;

import com.minetra.error.MinetraDeadlockException;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraLockNotGrantedException;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The hash table, the owner lists and the waiter queues are shared by all sessions and changed
 * only while mutex is held. A session blocks only inside waitForLock, and other threads reach it
 * through its condition.
 */
public final class LockManager {

    /**
     * Locking occurs on page level. There are 3 types of locks: read, update and write.
     * 
     * Read locks are shared by an unlimited number of readers. Only one update lock is possible, and
     * only one write lock. Update locks are compatible with read locks.
     * 
     * A transaction coming for a read lock while the write lock is held by another transaction is
     * blocked.
     */

    public SessionLockInfo newLockInfo() {
        // The Condition belongs to this manager's mutex, so a session's lock info must come from
        // the manager it locks through. Waiting and signalling happen only while that mutex is
        // held, as lock() and the signalling methods do.
        return new SessionLockInfo(this.mutex.newCondition());
    }

    /**
     * Single mutex for the whole manager, so contention on any page serializes through it.
     */
    private final ReentrantLock mutex = new ReentrantLock();
    /**
     * Buckets in use under linear hashing, grown one at a time by resize(). table.length is a
     * power of two at least this large, and slots at or above bucketCount stay empty.
     */
    private int bucketCount = 16;
    private RWLock[] table = new RWLock[this.bucketCount];
    /**
     * Number of RWLock entries in the table. lock() adds them, and removeLock() drops one once it
     * has no owner and no waiter.
     */
    private int size;
    /**
     * When set, locks and owner entries created afterwards record the acquiring session's stack
     * trace, which dumpSession prints and exceptions receive through getOwners. Existing entries
     * keep their kind.
     */
    private boolean storeStackTrace;

    /**
     * Wait counters rise once per request that fails its first try and has a nonzero timeout.
     * Grant counters rise once per request granted through acquire(), new owners and upgrades
     * alike. A request that creates a fresh entry in lock(), or that an owned mode already covers,
     * returns before any counter moves.
     */
    @Counter(name = "read locks waited", index = 0)
    private long readWaits;

    @Counter(name = "update locks waited", index = 1)
    private long updateWaits;

    @Counter(name = "write locks waited", index = 2)
    private long writeWaits;

    @Counter(name = "read locks granted", index = 3)
    private long readGrants;

    @Counter(name = "update locks granted", index = 4)
    private long updateGrants;

    @Counter(name = "write locks granted", index = 5)
    private long writeGrants;

    @Counter(name = "deadlocks", index = 6)
    private long deadlocks;

    /**
     * Maps an id to a bucket from its low 32 bits. With table.length 32 and bucketCount 17, id 20
     * gives 20 & 31 = 20, which is past the last bucket, so it falls back to 20 & 15 = 4. Id 16
     * gives 16 and stays, because bucket 16 exists. The result is always below bucketCount.
     */
    private int hashIndex(long id) {
        int mask = table.length - 1;
        int lowbits = (int) id;

        int hash = lowbits & mask;
        if (hash >= this.bucketCount) {
            hash &= (mask >> 1);
        }
        return hash;
    }

    /* Adds one bucket and moves the matching entries of the bucket it splits from. */
    private void resize() {
        // The new bucket is numbered bucketCount, and its entries can only come from the bucket
        // that number maps to now, using one bit less. With table.length 32 and bucketCount 17,
        // hashIndex(17) is 1, so entries of bucket 1 whose low five bits are 17 move to bucket 17.
        // This must be computed before bucketCount grows.
        int oldIndex = hashIndex(this.bucketCount);
        int newIndex = this.bucketCount;
        // When every slot is in use the array doubles first. Indexes below the old length keep
        // their meaning, so existing chains stay where they are.
        if (newIndex == table.length) {
            try {
                int newlength;
                // If doubling would overflow int or allocation fails, no bucket is added.
                // bucketCount stays as it is, the table keeps working and its chains just get
                // longer.
                if ((newlength = this.table.length << 1) < 0) {
                    return;
                }
                RWLock[] newtable = new RWLock[newlength];
                System.arraycopy(table, 0, newtable, 0, this.table.length);
                this.table = newtable;
            } catch (OutOfMemoryError oome) {
                return;
            }
        }
        // Incremented before the scan so hashIndex already sees the new bucket and returns
        // newIndex for the entries that belong there.
        this.bucketCount++;
        RWLock prev = null;
        RWLock current = this.table[oldIndex];
        // Matching entries are unlinked in place and pushed onto the new bucket's head. prev only
        // advances past entries that stay, so the old chain remains connected.
        while (current != null) {
            RWLock next = current.nextInBucket;
            if (hashIndex(current.id) == newIndex) {
                if (prev == null) {
                    this.table[oldIndex] = next;
                } else {
                    prev.nextInBucket = next;
                }
                current.nextInBucket = this.table[newIndex];
                this.table[newIndex] = current;
            } else {
                prev = current;
            }
            current = next;
        }
    }

    /* Picks the session with the earlier wait end; on a tie, the one with the higher id. */
    private static Session older(Session first, Session second) {
        SessionLockInfo firstLockInfo = first.lockInfo;
        SessionLockInfo secondLockInfo = second.lockInfo;
        // An indefinite wait ends at Long.MAX_VALUE, so two indefinite waiters always tie and are
        // told apart by id.
        long firstEnd = SessionLockInfo.getEndTime(firstLockInfo);
        long secondEnd = SessionLockInfo.getEndTime(secondLockInfo);
        if (firstEnd == secondEnd) {
            // A transaction id kept from an earlier deadlock (see endTransaction) stands in for
            // the session id, and zero means none is kept. With ids 7 and 12 and equal ends, the
            // session with id 12 is returned.
            long firstId = SessionLockInfo.getTransactionId(firstLockInfo);
            if (firstId == 0L) {
                firstId = first.getId();
            }
            long secondId = SessionLockInfo.getTransactionId(secondLockInfo);
            if (secondId == 0L) {
                secondId = second.getId();
            }
            if (firstId >= secondId) {
                return first;
            }
            return second;
        } else if (firstEnd <= secondEnd)
            return first;
        return second;
    }

    /**
     * Walks the wait-for graph depth first from owner; the sessions holding the lock that owner
     * waits for are its blockers. Reaching session again closes a cycle, and candidate becomes the
     * victim. A blocker that is itself waiting and still cannot get its lock is followed further.
     * A blocker that could get its lock is not followed, and is queued as a pending waiter on that
     * lock instead.
     */
    private void checkDeadlockCycle(Session session, Session owner, Session candidate) {
        // The RWLock is the head of its own owner list, so iterating from it visits every owner
        // entry. The head may hold a null session after its owner left, which the null check
        // skips.
        SessionList entry = SessionLockInfo.getWaitingLock(owner.lockInfo);
        while (entry != null) {
            Session blocker = entry.session;
            // Skipping owner itself covers a session waiting to upgrade a lock it already holds.
            if (blocker != owner) {
                if (blocker == session) {
                    this.deadlocks++;
                    SessionLockInfo candidateLockInfo = candidate.lockInfo;
                    SessionLockInfo.setDeadlocked(candidateLockInfo, true);
                    // If the victim is the requesting session it fails right here. Otherwise its
                    // waitingLock is cleared and its condition signalled, so it wakes inside
                    // waitForLock, sees the flag and throws MinetraDeadlockException there.
                    // tryAcquire ignores a flagged waiter as a queue entry ahead of others.
                    if (candidate == session) {
                        RWLock lock = SessionLockInfo.getWaitingLock(candidateLockInfo);
                        throw new MinetraDeadlockException(lock.id, lock.getOwners());
                    }
                    SessionLockInfo.setWaitingLock(candidateLockInfo, null);
                    SessionLockInfo.getCondition(candidateLockInfo).signal();
                } else if (blocker != null) {
                    RWLock blockingLock = SessionLockInfo.getWaitingLock(blocker.lockInfo);
                    if (blockingLock != null) {
                        // Re-runs the blocker's own request with its stored type and its current
                        // ownership of that lock, to see whether it is really stuck.
                        if (!blockingLock.tryAcquire(blocker,
                                SessionLockInfo.getLockType(blocker.lockInfo),
                                blockingLock.holds(blocker))) {
                            // The candidate carried down the path becomes older(candidate,
                            // blocker), so the victim is chosen among all sessions visited on the
                            // way.
                            Session c = older(candidate, blocker);
                            checkDeadlockCycle(session, blocker, c);
                        } else {
                            // The queued flag keeps a blocker from entering the pending sublist
                            // twice when several paths reach it.
                            if (!SessionLockInfo.isQueued(blocker.lockInfo)) {
                                blockingLock.addPendingWaiter(blocker);
                            }
                        }
                    }
                }
            }
            entry = entry.next;
        }
    }

    private void detectDeadlock(Session session) {
        checkDeadlockCycle(session, session, session);
    }

    /**
     * Runs the session's pending requests before testing the abort flag, so work posted through
     * addPending is handled even by a session about to fail. While the flag is set, every call
     * throws XQueryRuntimeException until clearAbort().
     */
    private static void checkAborted(Session session) {
        SessionLockInfo lockInfo = session.lockInfo;
        if (SessionLockInfo.getPendingCount(lockInfo) > 0) {
            session.processPending();
        }
        if (SessionLockInfo.isAborted(lockInfo))
            throw new XQueryRuntimeException();
    }

    /**
     * Blocks under the mutex held by lock() until the session can take the lock in the given type.
     * timeout is in milliseconds: 0 fails at once with MinetraLockNotGrantedException, -1 waits
     * without limit and ignores interrupts, and any other value sets a deadline of now plus
     * timeout. The session is queued before deadlock detection runs, because detection starts from
     * the lock the session waits on.
     */
    private void waitForLock(Session session, RWLock lock, int type, int timeout,
            boolean alreadyOwned) {
        if (lock.tryAcquire(session, type, alreadyOwned))
            return;
        if (timeout == 0)
            throw new MinetraLockNotGrantedException(lock.id, lock.getOwners());
        // An unknown type throws before the session is queued, so no waiter entry is left behind.
        switch (type) {
            case RWLock.READ_W1:
                this.readWaits++;
                break;

            case RWLock.WRITE_W1:
                this.writeWaits++;
                break;

            case RWLock.WRITE_W2:
                this.updateWaits++;
                break;

            default:
                throw new MinetraException(2);
        }
        boolean indefinite = timeout == -1;
        final long end = (indefinite) ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
        lock.enqueue(session, type, end, alreadyOwned);
        try {
            // Detection may throw MinetraDeadlockException at once when this session is the
            // victim, or it may wake another victim. In either case the finally below unqueues
            // this session.
            detectDeadlock(session);
            SessionLockInfo lockInfo = session.lockInfo;
            do {
                if (indefinite)
                    SessionLockInfo.getCondition(lockInfo).awaitUninterruptibly();
                else
                    try {
                        // awaitUntil releases the mutex while waiting and returns false once the
                        // deadline passes, which ends the wait with
                        // MinetraLockNotGrantedException. An interrupt fails the same way and
                        // keeps the cause.
                        if (!SessionLockInfo.getCondition(lockInfo).awaitUntil(new Date(end)))
                            throw new MinetraLockNotGrantedException(lock.id, lock.getOwners());
                    } catch (InterruptedException ie) {
                        throw new MinetraLockNotGrantedException(lock.id, lock.getOwners(), ie);
                    }
                // After every wake-up, from wakeNext, abort, addPending, wakeUp or a victim
                // signal, pending work and abort are handled first, then the deadlock flag, and
                // only then is the lock retried.
                checkAborted(session);
                if (SessionLockInfo.isDeadlocked(lockInfo))
                    throw new MinetraDeadlockException(lock.id, lock.getOwners());
            } while (!lock.tryAcquire(session, type,
                    alreadyOwned)); /* Dodge unexpected wakeup or barging */
        } finally {
            // Unlinks the session from the waiter and pending lists whether the wait succeeded or
            // failed. This leaves no queue entry behind and lets the lock return to its shared
            // empty list.
            lock.removeWaiter(session);
        }
    }

    /**
     * Owner entries follow the stack-trace setting in force when they are created.
     */
    private SessionList newSessionList() {
        return this.storeStackTrace ? new SessionListWithStackTrace()
                : new SessionList();
    }

    /**
     * Upgrades an owner already in the lock's list. An update holder must sit at the head, so a
     * reader further down swaps owner fields with the head through a temporary entry: with owners
     * S1 (head), S2, S3 and S2 upgrading, the order becomes S2, S1, S3. Session and nextLock move
     * together, so each session's chain of owned locks stays intact. A write upgrade only reaches
     * here as sole owner, so only the type changes.
     */
    private void promoteOwner(Session session, RWLock lock, int type) {
        if (type == RWLock.WRITE_W2 && lock.session != session) {
            SessionList sl = lock;
            do
                sl = sl.next;
            while (sl.session != session);
            SessionList tmp = newSessionList();
            tmp.copyFrom(sl);
            sl.copyFrom(lock);
            lock.copyFrom(tmp);
        }
        lock.setType(type);
    }

    /**
     * Adds a session that did not hold the lock. A lock with no owner reuses its head entry.
     * Otherwise a new entry goes right after the head; for update, the previous head, a reader,
     * moves into that entry and the new session takes the head. Write never reaches the else
     * branch, since a non-owner gets write only on a lock without owners. set() then records the
     * session and pushes the lock onto its owned-lock chain.
     */
    private void addOwner(Session session, RWLock lock, int type) {
        SessionList sl;
        if (lock.session == null) {
            assert lock.next == null;
            lock.setType(type);
            sl = lock;
        } else {
            SessionList newsl = newSessionList();
            newsl.next = lock.next;
            lock.next = newsl;
            if (type == RWLock.WRITE_W2) {
                assert lock.getType() == RWLock.READ_W1;
                lock.setType(RWLock.WRITE_W2);
                newsl.copyFrom(lock);
                sl = lock;
            } else {
                assert type == RWLock.READ_W1;
                assert lock.getType() != RWLock.WRITE_W1;
                sl = newsl;
            }
        }
        sl.set(session, lock);
    }

    /**
     * Returns true when the session became a new owner, and false when it already held the lock,
     * upgraded or not. A read request by any owner, any request by the write holder, and an update
     * request by the update holder are already covered, and return without waiting or counting.
     */
    private boolean acquire(Session session, RWLock lock, int type, int timeout) {
        boolean alreadyOwned = lock.holds(session);
        if (alreadyOwned) {
            if (type == RWLock.READ_W1)
                return false;
            int lockType = lock.getType();
            if (lockType == RWLock.WRITE_W1 || (type == RWLock.WRITE_W2
                    && lockType == RWLock.WRITE_W2 && lock.session == session))
                return false;
        }
        try {
            waitForLock(session, lock, type, timeout, alreadyOwned);
            if (alreadyOwned)
                promoteOwner(session, lock, type);
            else
                addOwner(session, lock, type);
        } finally {
            // Runs even when waiting failed. Once this session is granted or gone from the queue,
            // the new first waiter is signalled if it fits the lock's mode, so granted waiters
            // pass the signal on in turn.
            lock.wakeNext();
        }
        switch (type) {
            case RWLock.READ_W1:
                this.readGrants++;
                break;

            case RWLock.WRITE_W1:
                this.writeGrants++;
                break;

            case RWLock.WRITE_W2:
                this.updateGrants++;
                break;

            default:
                throw new MinetraException(2);
        }
        return !alreadyOwned;
    }

    /**
     * Entry point for every request, run under the mutex. type is one of RWLock's three mode
     * constants, and timeout follows waitForLock. An id without an entry gets a fresh RWLock owned
     * by the session at once, since nobody else can hold it or wait for it. An aborted session
     * fails before any lookup.
     */
    public boolean lock(Session session, long id, int type, int timeout) {
        this.mutex.lock();
        try {
            checkAborted(session);
            int hash = hashIndex(id);
            RWLock lock = this.table[hash];
            while (lock != null) {
                if (lock.id == id)
                    return acquire(session, lock, type, timeout);
                lock = lock.nextInBucket;
            }
            RWLock newlock = this.storeStackTrace ? new RWLockWithStackTrace(id, type)
                    : new RWLock(id, type);
            newlock.set(session, newlock);
            newlock.nextInBucket = this.table[hash];
            this.table[hash] = newlock;
            this.size++;
            // Grows by one bucket once entries reach twice the bucket count; with 16 buckets, the
            // 32nd entry triggers resize().
            if (this.size >> 1 >= this.bucketCount)
                resize();
            return true;
        } finally {
            this.mutex.unlock();
        }
    }

    /**
     * Finds the bucket with the current hashIndex, which matches where the lock lives because
     * resize() moves entries whenever the mapping changes. The scan stops only on the lock itself,
     * so the lock must be in that chain.
     */
    private void removeLock(RWLock lock) {
        int hash = hashIndex(lock.id);
        RWLock prev = this.table[hash];
        RWLock current = prev.nextInBucket;
        if (prev == lock) {
            this.table[hash] = current;
        } else {
            while (current != lock) {
                RWLock next = current.nextInBucket;
                prev = current;
                current = next;
            }
            prev.nextInBucket = current.nextInBucket;
        }
        this.size--;
    }

    /**
     * Drops every lock the session owns. Locks left with no owner and no waiter leave the table,
     * and the others signal their first waiter. Afterwards the deadlock state carries into the
     * next transaction: a deadlocked end clears the flag and leaves the id for older(), while a
     * normal end resets the id to zero.
     */
    public void endTransaction(Session session, long transactionId) {
        SessionLockInfo lockInfo = session.lockInfo;
        RWLock lock = SessionLockInfo.getOwnedLocks(lockInfo);
        if (lock != null) {
            this.mutex.lock();
            do {
                // removeSession hands back the next lock of the chain, because that link lives in
                // the entry it drops or overwrites.
                RWLock next = lock.removeSession(session);
                if (lock.isFree()) {
                    removeLock(lock);
                } else {
                    lock.wakeNext();
                }
                lock = next;
            } while (lock != null);
            this.mutex.unlock();
            SessionLockInfo.setOwnedLocks(lockInfo, null);
        }
        if (SessionLockInfo.isDeadlocked(lockInfo)) {
            if (SessionLockInfo.getTransactionId(lockInfo) == 0L) {
                SessionLockInfo.setTransactionId(lockInfo,
                        transactionId); /* Only stored on the first deadlock in a transaction (chain) */
            }
            SessionLockInfo.setDeadlocked(lockInfo, false);
        } else {
            SessionLockInfo.setTransactionId(lockInfo, 0L);
        }
    }

    public void clearTransactionId(Session session) {
        SessionLockInfo.setTransactionId(session.lockInfo, 0L);
    }

    /**
     * Keeps every lock owned. releaseForSession turns each update or write lock this session heads
     * into a read lock and wakes its first waiter. Read holdings and the owned-lock chain stay as
     * they are, and the kept transaction id is cleared.
     */
    public void unlockAll(Session session) {
        SessionLockInfo lockInfo = session.lockInfo;
        RWLock lock = SessionLockInfo.getOwnedLocks(lockInfo);
        if (lock != null) {
            this.mutex.lock();
            do
                lock = lock.releaseForSession(session);
            while (lock != null);
            this.mutex.unlock();
        }
        SessionLockInfo.setTransactionId(lockInfo, 0L);
    }

    /**
     * Collects the ids of owned locks in write mode only; update locks are not included. The
     * chain's next link lives in this session's own owner entry, so each step first finds that
     * entry in the lock's owner list.
     */
    public List<Long> getWriteLockIds(Session session) {
        SessionLockInfo lockInfo = session.lockInfo;
        List<Long> writeLocks = new ArrayList<Long>();
        RWLock lock = SessionLockInfo.getOwnedLocks(lockInfo);
        if (lock != null) {
            try {
                this.mutex.lock();
                SessionList sl;
                do {
                    if (lock.getType() == RWLock.WRITE_W1) {
                        writeLocks.add(lock.id);
                    }
                    sl = lock;
                    while (sl.session != session)
                        sl = sl.next;
                } while ((lock = sl.nextLock) != null);
            } finally {
                this.mutex.unlock();
            }

        }
        return writeLocks;
    }

    /**
     * Counts one more pending request and signals the session. A session blocked in waitForLock
     * wakes, runs processPending through checkAborted, and waits again if the lock is still not
     * grantable.
     */
    public void addPending(Session session) {
        this.mutex.lock();
        try {
            SessionLockInfo lockInfo = session.lockInfo;
            SessionLockInfo.incrementPending(lockInfo);
            SessionLockInfo.getCondition(lockInfo).signal();
        } finally {
            this.mutex.unlock();
        }
    }

    /**
     * Wakes a session that waits for a lock, so it checks its lock again.
     */
    public void wakeUp(Session session) {
        this.mutex.lock();
        try {
            SessionLockInfo.getCondition(session.lockInfo).signal();
        } finally {
            this.mutex.unlock();
        }
    }

    /**
     * Undoes one addPending count. checkAborted calls processPending whenever the count is above
     * zero.
     */
    public void removePending(Session session) {
        this.mutex.lock();
        try {
            SessionLockInfo.decrementPending(session.lockInfo);
        } finally {
            this.mutex.unlock();
        }
    }

    /**
     * Flags the session and signals it. A wait in progress ends with XQueryRuntimeException at its
     * next check, and later lock() calls fail the same way until clearAbort().
     */
    public void abort(Session session) {
        this.mutex.lock();
        try {
            SessionLockInfo lockInfo = session.lockInfo;
            SessionLockInfo.setAborted(lockInfo, true);
            SessionLockInfo.getCondition(lockInfo).signal();
        } finally {
            this.mutex.unlock();
        }
    }

    public void clearAbort(Session session) {
        SessionLockInfo.setAborted(session.lockInfo, false);
    }

    /**
     * Prints the page content only when the buffer pool already caches the page. Any failure while
     * reading or printing it is reported as inaccessible instead of propagating.
     */
    private static void printLock(RWLock lock, PrintWriter out, BaseSession pageSession,
            BufferPool bufferPool) {
        out.print(Long.toHexString(lock.id));
        out.print(' ');
        CachedPage cachedPage = bufferPool.getCachedPage(lock.id);
        if (cachedPage == null)
            out.print("<not in cache>");
        else
            try {
                Page page = pageSession.getPage(lock.id);
                PageNodeBase.printPage(out, page);
            } catch (Throwable t) {
                out.print("<inaccessible>");
            }
        out.println();
    }

    /**
     * Letters match the counter names: R for read, W for write and U for update; any other value
     * prints a question mark.
     */
    private static char modeChar(int type) {
        switch (type) {
            case RWLock.READ_W1:
                return 'R';

            case RWLock.WRITE_W1:
                return 'W';

            case RWLock.WRITE_W2:
                return 'U';
        }
        return '?';
    }

    /**
     * Prints what the session waits for and what it holds. On a waited-for lock in update mode,
     * the head is shown as the update holder and the remaining owners on a second line as readers.
     * In the held section, a non-head owner of an update lock is shown with R, since only the head
     * holds the update.
     */
    public static void dumpSession(Session session, PrintWriter out, BaseSession pageSession,
            BufferPool bufferPool) {
        SessionLockInfo lockInfo = session.lockInfo;
        RWLock lock = SessionLockInfo.getWaitingLock(lockInfo);
        if (lock != null) {
            out.println("waiting for lock:");
            out.print("  ");
            out.print(modeChar(SessionLockInfo.getLockType(lockInfo)));
            out.print(' ');
            printLock(lock, out, pageSession, bufferPool);
            int lockType = lock.getType();
            printMode(out, lockType);
            SessionList sl;
            if (lockType == RWLock.WRITE_W2) {
                printSession(out, lock);
                out.println();
                printMode(out, RWLock.READ_W1);
                sl = lock.next;
            } else {
                sl = lock;
            }
            printSessions(out, sl);
        }
        out.println("owns locks:");
        lock = SessionLockInfo.getOwnedLocks(lockInfo);
        while (lock != null) {
            out.print("  ");
            int lockType = lock.getType();
            int ourType = (lockType == RWLock.WRITE_W2 && lock.session != session)
                    ? RWLock.READ_W1
                    : lockType;
            out.print(modeChar(ourType));
            out.print(' ');
            printLock(lock, out, pageSession, bufferPool);
            lock.printBlocked(out, session);
            SessionList sl = lock;
            while (sl != null && sl.session != session)
                sl = sl.next;
            if (sl != null) {
                StackTraceElement[] stackTrace = sl.getStackTrace();
                if (stackTrace != null) {
                    out.println("  acquired:");
                    for (StackTraceElement element : stackTrace) {
                        out.println("\tat " + element);
                    }
                }
            }
            // The next owned lock comes from this session's own entry, and the listing stops if no
            // such entry is found.
            lock = (sl == null) ? null : sl.nextLock;
        }
    }

    private static void printMode(PrintWriter out, int lockType) {
        out.print("  owned in mode ");
        out.print(modeChar(lockType));
        out.print(" by transaction:");
    }

    private static void printSessions(PrintWriter out, SessionList sl) {
        while (sl != null) {
            printSession(out, sl);
            sl = sl.next;
        }
        out.println();
    }

    private static void printSession(PrintWriter out, SessionList sl) {
        BaseSession s = sl.session;
        // Entries with a null session, such as a head whose owner has left, print nothing.
        if (s != null) {
            out.print(' ');
            out.print(s.getId());
        }
    }

    /**
     * One owner of one lock. next links the owners of the same lock, starting at the RWLock
     * itself. nextLock links the locks owned by the same session, starting at its
     * SessionLockInfo.ownedLocks.
     */
    private static class SessionList {
        public Session session;
        public RWLock nextLock;
        public SessionList next;

        /**
         * Records the owner and pushes lock onto the front of the session's owned-lock chain, so
         * the newest lock comes first.
         */
        public void set(Session aSession, RWLock lock) {
            this.session = aSession;
            SessionLockInfo lockInfo = aSession.lockInfo;
            this.nextLock = SessionLockInfo.getOwnedLocks(lockInfo);
            SessionLockInfo.setOwnedLocks(lockInfo, lock);
        }

        /**
         * Copies owner and chain link together but never next, so an entry can take another's
         * place in an owner list without breaking any session's chain.
         */
        public void copyFrom(SessionList sl) {
            this.session = sl.session;
            this.nextLock = sl.nextLock;
        }

        public void clearSession() {
            this.session = null;
        }

        public StackTraceElement[] getStackTrace() {
            return null;
        }
    }

    /**
     * A lock entry that is also the first owner entry of its own list. Its mode is not a field of
     * its own but the type of its current WaiterList.
     */
    private static class RWLock extends SessionList {
        public final long id;

        /* The next lock of the same bucket in the hash table. */
        public RWLock nextInBucket;

        /**
         * Mode constants: READ_W1 is read, WRITE_W1 is write and WRITE_W2 is update, as modeChar
         * and the counters map them.
         */
        public static final int READ_W1 = 0;
        public static final int WRITE_W1 = 1;
        public static final int WRITE_W2 = 2;

        /**
         * Holds the queue ends for the sessions waiting on one lock, plus the ends of its pending
         * sublist. The three static lists are shared by every idle lock of that mode, so they must
         * stay empty and keep their type. A lock switches to a list of its own before queuing
         * anyone.
         */
        private static final class WaiterList {
            private static final WaiterList READ_LIST = new WaiterList(READ_W1);
            private static final WaiterList WRITE_LIST = new WaiterList(WRITE_W1);
            private static final WaiterList UPDATE_LIST = new WaiterList(WRITE_W2);

            public int type;
            public Session first;
            public Session last;

            /**
             * Pending waiters form a sublist of the waiters, linked through the sessions'
             * nextPending and prevPending in the same order as the main queue.
             */
            public Session firstPending;
            public Session lastPending;

            public WaiterList(int type) {
                this.type = type;
            }

            public static WaiterList forType(int type) {
                switch (type) {
                    case READ_W1:
                        return READ_LIST;

                    case WRITE_W1:
                        return WRITE_LIST;

                    case WRITE_W2:
                        return UPDATE_LIST;

                    default:
                        throw new MinetraException(100, "Unknown lock type " + type);
                }
            }

            public boolean isEmpty() {
                assert (this.first == null) == (this.last == null);
                return this.first == null;
            }

            public boolean hasPendingWaiters() {
                assert (this.firstPending == null) == (this.lastPending == null);
                return this.firstPending != null;
            }
        }

        /* Waiting sessions; a shared empty list for the lock type while nobody waits */
        private WaiterList waiters;

        public RWLock(long id, int type) {
            this.id = id;
            this.waiters = WaiterList.forType(type);
        }

        public final int getType() {
            return this.waiters.type;
        }

        /**
         * On a shared list the whole list is swapped for another shared one; the type is changed
         * in place only on a lock's own list.
         */
        public final void setType(int type) {
            if (hasNoWaiters())
                this.waiters = WaiterList.forType(type);
            else
                this.waiters.type = type;
        }

        private boolean hasNoWaiters() {
            return this.waiters.isEmpty();
        }

        /**
         * A head without a session means no owner at all, because removeSession clears the head
         * only when it is the last entry.
         */
        public final boolean isFree() {
            return this.session == null && this.hasNoWaiters();
        }

        public final boolean holds(Session aSession) {
            SessionList sl = this;
            do {
                if (sl.session == aSession)
                    return true;
                sl = sl.next;
            } while (sl != null);
            return false;
        }

        /**
         * Inserts the session into the pending sublist where its queue position puts it. It walks
         * forward through the queue to the first session already pending and links in just before
         * it, or appends at the pending tail when none follows. With queue A, B, C, where A and C
         * are pending, adding B finds C, so the sublist becomes A, B, C.
         */
        public final void addPendingWaiter(Session aSession) {
            SessionLockInfo lockInfo = aSession.lockInfo;
            assert SessionLockInfo.getWaitingLock(lockInfo) == this;
            assert !SessionLockInfo.isQueued(lockInfo);
            if (!this.waiters.hasPendingWaiters()) {
                this.waiters.firstPending = aSession;
                this.waiters.lastPending = aSession;
            } else {
                Session next = SessionLockInfo.getNextWaiter(lockInfo);
                while (next != null && !SessionLockInfo.isQueued(next.lockInfo))
                    next = SessionLockInfo.getNextWaiter(next.lockInfo);
                if (next == null) {
                    SessionLockInfo.setNextPending(this.waiters.lastPending.lockInfo, aSession);
                    SessionLockInfo.setPrevPending(lockInfo, this.waiters.lastPending);
                    this.waiters.lastPending = aSession;
                } else {
                    Session prev = SessionLockInfo.getPrevPending(next.lockInfo);
                    SessionLockInfo.setPrevPending(next.lockInfo, aSession);
                    SessionLockInfo.setNextPending(lockInfo, next);
                    if (prev != null) {
                        SessionLockInfo.setNextPending(prev.lockInfo, aSession);
                        SessionLockInfo.setPrevPending(lockInfo, prev);
                    } else {
                        this.waiters.firstPending = aSession;
                    }
                }
            }
            SessionLockInfo.setQueued(lockInfo, true);
        }

        /**
         * Records what the session waits for and links it into the queue. A new owner goes to the
         * tail. A session upgrading a lock it already holds goes to the front, or right after the
         * last pending waiter when there are any.
         */
        public final void enqueue(Session aSession, int type, long endOfTime,
                boolean alreadyOwned) {
            /* Enqueue this waiter */
            SessionLockInfo lockInfo = aSession.lockInfo;
            SessionLockInfo.setWaitingLock(lockInfo, this);
            SessionLockInfo.setEndTime(lockInfo, endOfTime);
            SessionLockInfo.setLockType(lockInfo, type);
            if (hasNoWaiters()) {
                this.waiters = new WaiterList(getType()); /* Own list instead of the shared one */
                this.waiters.first = aSession;
                this.waiters.last = aSession;
            } else if (alreadyOwned) {
                if (this.waiters.hasPendingWaiters()) {
                    SessionLockInfo.setNextWaiter(lockInfo,
                            SessionLockInfo.getNextWaiter(this.waiters.lastPending.lockInfo));
                    SessionLockInfo.setPrevWaiter(lockInfo, this.waiters.lastPending);
                    SessionLockInfo.setNextWaiter(this.waiters.lastPending.lockInfo, aSession);
                    if (SessionLockInfo.getNextWaiter(lockInfo) != null) {
                        SessionLockInfo.setPrevWaiter(SessionLockInfo.getNextWaiter(lockInfo).lockInfo,
                                aSession);
                    } else {
                        this.waiters.last = aSession;
                    }
                } else {
                    SessionLockInfo.setNextWaiter(lockInfo, this.waiters.first);
                    SessionLockInfo.setPrevWaiter(this.waiters.first.lockInfo, aSession);
                    this.waiters.first = aSession;
                }
            } else {
                SessionLockInfo.setPrevWaiter(lockInfo, this.waiters.last);
                SessionLockInfo.setNextWaiter(this.waiters.last.lockInfo, aSession);
                this.waiters.last = aSession;
            }
        }

        /**
         * Unlinks the session from the pending sublist if it is queued there, then from the waiter
         * queue, fixing the list ends when it was first or last. It clears every link field so a
         * later enqueue starts clean.
         */
        public final void removeWaiter(Session aSession) {
            SessionLockInfo lockInfo = aSession.lockInfo;
            if (SessionLockInfo.isQueued(lockInfo)) {
                Session nextPW = SessionLockInfo.getNextPending(lockInfo);
                Session prevPW = SessionLockInfo.getPrevPending(lockInfo);
                SessionLockInfo.setNextPending(lockInfo, null);
                SessionLockInfo.setPrevPending(lockInfo, null);
                if (nextPW == null) {
                    assert this.waiters.lastPending == aSession;
                    this.waiters.lastPending = prevPW;
                } else {
                    SessionLockInfo.setPrevPending(nextPW.lockInfo, prevPW);
                }
                if (prevPW == null) {
                    assert this.waiters.firstPending == aSession;
                    this.waiters.firstPending = nextPW;
                } else {
                    SessionLockInfo.setNextPending(prevPW.lockInfo, nextPW);
                }
                SessionLockInfo.setQueued(lockInfo, false);
            }

            Session next = SessionLockInfo.getNextWaiter(lockInfo);
            Session prev = SessionLockInfo.getPrevWaiter(lockInfo);
            SessionLockInfo.setWaitingLock(lockInfo, null);
            SessionLockInfo.setNextWaiter(lockInfo, null);
            SessionLockInfo.setPrevWaiter(lockInfo, null);
            if (next == null) {
                assert this.waiters.last == aSession;
                this.waiters.last = prev;
            } else {
                SessionLockInfo.setPrevWaiter(next.lockInfo, prev);
            }
            if (prev == null) {
                assert this.waiters.first == aSession;
                this.waiters.first = next;
            } else {
                SessionLockInfo.setNextWaiter(prev.lockInfo, next);
            }
            if (hasNoWaiters()) {
                this.waiters = WaiterList.forType(
                        getType()); /* Back to the shared list, so the own one can be garbage collected */
            }
        }

        /**
         * Checks only the lock's current mode and owners, not the queue. Read fits anything but
         * write. Write fits only a lock whose sole owner is the asking session, which is an
         * upgrade. Update fits only a read lock, which rules out a second updater. Any request
         * fits a lock without an owner.
         */
        private boolean isCompatible(Session aSession, int type) {
            if (this.session == null)
                return true;
            switch (type) {
                case READ_W1:
                    return this.getType() != WRITE_W1;

                case WRITE_W1:
                    /* Only a single WRITE lock must exist */
                    return this.next == null && this.session == aSession;

                case WRITE_W2:
                    /* Only a single UPDATE lock must exist */
                    return this.getType() == READ_W1;
            }
            return false;
        }

        /**
         * A grant needs the mode to fit, and a new owner also must not overtake a conflicting
         * waiter; upgrades skip that queue check. With read A then update B queued, a fresh read
         * request is granted, since neither waiter ahead is a write and it is not one. A fresh
         * update request is refused because B is an update.
         */
        public final boolean tryAcquire(Session aSession, int type, boolean alreadyOwned) {
            if (!isCompatible(aSession, type))
                return false;

            if (alreadyOwned)
                return true;

            SessionLockInfo lockInfo = aSession.lockInfo;
            /* Refuse when a conflicting, not deadlocked waiter is ahead of this session */
            for (Session s = (SessionLockInfo.getWaitingLock(
                    lockInfo) == null ? this.waiters.last : SessionLockInfo.getPrevWaiter(lockInfo)); s != null; s = SessionLockInfo.getPrevWaiter(s.lockInfo)) {
                SessionLockInfo p = s.lockInfo;
                if (!SessionLockInfo.isDeadlocked(p)) {
                    assert SessionLockInfo.getWaitingLock(p) == this;
                    if (type == WRITE_W1 || SessionLockInfo.getLockType(p) == WRITE_W1
                            || (type == WRITE_W2 && SessionLockInfo.getLockType(p) == WRITE_W2))
                        return false;
                }
            }
            return true;
        }

        /**
         * Signals only the first waiter, and only if its type fits the current mode. The woken
         * session still retries tryAcquire and waits again if that fails.
         */
        public final void wakeNext() {
            Session aSession = this.waiters.first;
            if (aSession != null) {
                SessionLockInfo lockInfo = aSession.lockInfo;
                int type = SessionLockInfo.getLockType(lockInfo);
                if (isCompatible(aSession, type))
                    SessionLockInfo.getCondition(lockInfo).signal();
            }
        }

        /**
         * When the session heads the lock in update or write mode, downgrades it to read and wakes
         * the first waiter; otherwise it only locates the session's entry. Either way it returns
         * the next lock in the session's owned chain.
         */
        public final RWLock releaseForSession(Session aSession) {
            SessionList sl = this;
            if (this.session == aSession) {
                int type = getType();
                if (type != RWLock.READ_W1) {
                    setType(RWLock.READ_W1);
                    wakeNext();
                }
            } else {
                do
                    sl = sl.next;
                while (sl.session != aSession);
            }
            return sl.nextLock;
        }

        /**
         * Removes the session from the owner list and returns the next lock of its chain. A sole
         * owner only clears the head, leaving an ownerless lock for the caller to free or keep for
         * waiters. With several owners the other owners are readers, so removing the head sets
         * read and pulls the second entry up: U S1, R S2, R S3 become R S2, R S3.
         */
        public final RWLock removeSession(Session aSession) {
            SessionList p = this.next;
            if (p == null) {
                assert this.session == aSession;
                RWLock nextLock = this.nextLock;
                clearSession();
                return nextLock;
            }
            assert getType() != WRITE_W1;
            SessionList q = p.next;
            if (this.session == aSession) {
                setType(READ_W1);
                // Read before copyFrom overwrites the head's chain link with the second owner's.
                RWLock nextLock = this.nextLock;
                this.next = q;
                copyFrom(p);
                return nextLock;
            } else if (p.session == aSession) {
                this.next = q;
                return p.nextLock;
            } else {
                SessionList r;
                while (q.session != aSession) {
                    r = q.next;
                    p = q;
                    q = r;
                }
                p.next = q.next;
                return q.nextLock;
            }
        }

        /**
         * Lists the ids of waiting sessions other than exclude on one line, and prints nothing
         * when there are none.
         */
        public final void printBlocked(PrintWriter out, Session exclude) {
            boolean first = true;
            for (Session s = this.waiters.first; s != null; s = SessionLockInfo.getNextWaiter(s.lockInfo))
                if (s != exclude) {
                    if (first) {
                        out.print("    blocks transaction:");
                        first = false;
                    }
                    out.print(' ');
                    out.print(s.getId());
                }
            if (!first)
                out.println();
        }

        /**
         * Only the stack-trace variant reports owners; plain locks give null to the exception
         * constructors.
         */
        public Map<Long, StackTraceElement[]> getOwners() {
            return null;
        }
    }

    public boolean getStoreStackTraceInLock() {
        return this.storeStackTrace;
    }

    public void setStoreStackTraceInLock(boolean storeStackTraceInLock) {
        this.storeStackTrace = storeStackTraceInLock;
    }

    /**
     * Per-session lock state: what the session owns, what it waits for and where it sits in that
     * lock's queues. Its condition is the one the session waits on in waitForLock and the one
     * signalled to wake it.
     */
    static final class SessionLockInfo {
        private final Condition condition;

        /* List of owned locks, tied through SessionList.nextLock */
        private RWLock ownedLocks;

        /* Pointer to the RWLock this Session is waiting on. */
        private RWLock waitingLock;

        /* Doubly linked list of sessions waiting on the same lock. */
        private Session nextWaiter;
        private Session prevWaiter;
        /**
         * Deadline of the current wait in epoch milliseconds, or Long.MAX_VALUE for an indefinite
         * wait; older() compares it.
         */
        private long endTime;

        /* The type of lock we are currently waiting for. */
        private int lockType;

        /* Number of pending requests, processed while checking for an abort. */
        private int pendingCount;

        /* Set by abort(), cleared by clearAbort(). */
        private boolean aborted;

        /* Deadlocked and should break out of the lock call. */
        private boolean deadlocked;

        /* The transaction id stored on the first deadlock in a transaction chain. */
        private long transactionId;

        /* Signals that this Session is queued as a pending waiter. */
        private boolean queued;
        /**
         * Links of the pending sublist, in use only while queued is set.
         */
        private Session nextPending;
        private Session prevPending;

        private SessionLockInfo(Condition condition) {
            this.condition = condition;
        }

        public static long getEndTime(SessionLockInfo info) {
            return info.endTime;
        }

        public static long getTransactionId(SessionLockInfo info) {
            return info.transactionId;
        }

        public static RWLock getWaitingLock(SessionLockInfo info) {
            return info.waitingLock;
        }

        public static boolean setDeadlocked(SessionLockInfo info, boolean value) {
            return info.deadlocked = value;
        }

        public static RWLock setWaitingLock(SessionLockInfo info, RWLock value) {
            return info.waitingLock = value;
        }

        public static Condition getCondition(SessionLockInfo info) {
            return info.condition;
        }

        public static int getLockType(SessionLockInfo info) {
            return info.lockType;
        }

        public static boolean isQueued(SessionLockInfo info) {
            return info.queued;
        }

        public static int getPendingCount(SessionLockInfo info) {
            return info.pendingCount;
        }

        public static boolean isAborted(SessionLockInfo info) {
            return info.aborted;
        }

        public static boolean isDeadlocked(SessionLockInfo info) {
            return info.deadlocked;
        }

        public static RWLock getOwnedLocks(SessionLockInfo info) {
            return info.ownedLocks;
        }

        public static RWLock setOwnedLocks(SessionLockInfo info, RWLock value) {
            return info.ownedLocks = value;
        }

        public static long setTransactionId(SessionLockInfo info, long value) {
            return info.transactionId = value;
        }

        public static int incrementPending(SessionLockInfo info) {
            return ++info.pendingCount;
        }

        public static int decrementPending(SessionLockInfo info) {
            return --info.pendingCount;
        }

        public static boolean setAborted(SessionLockInfo info, boolean value) {
            return info.aborted = value;
        }

        public static Session getNextWaiter(SessionLockInfo info) {
            return info.nextWaiter;
        }

        public static Session setNextPending(SessionLockInfo info, Session value) {
            return info.nextPending = value;
        }

        public static Session setPrevPending(SessionLockInfo info, Session value) {
            return info.prevPending = value;
        }

        public static Session getPrevPending(SessionLockInfo info) {
            return info.prevPending;
        }

        public static boolean setQueued(SessionLockInfo info, boolean value) {
            return info.queued = value;
        }

        public static long setEndTime(SessionLockInfo info, long value) {
            return info.endTime = value;
        }

        public static int setLockType(SessionLockInfo info, int value) {
            return info.lockType = value;
        }

        public static Session setNextWaiter(SessionLockInfo info, Session value) {
            return info.nextWaiter = value;
        }

        public static Session setPrevWaiter(SessionLockInfo info, Session value) {
            return info.prevWaiter = value;
        }

        public static Session getNextPending(SessionLockInfo info) {
            return info.nextPending;
        }

        public static Session getPrevWaiter(SessionLockInfo info) {
            return info.prevWaiter;
        }
    }

    /**
     * Owner entry that records the acquiring session's stack trace. copyFrom carries the trace
     * along, so the swap in promoteOwner and the pull-up in removeSession keep each trace with its
     * session.
     */
    private static class SessionListWithStackTrace extends SessionList {
        private StackTraceElement[] stackTrace;

        @Override
        public void set(Session aSession, RWLock lock) {
            super.set(aSession, lock);
            this.stackTrace = aSession.getStackTrace();
        }

        @Override
        public void copyFrom(SessionList sl) {
            super.copyFrom(sl);
            this.stackTrace = sl.getStackTrace();
        }

        @Override
        public void clearSession() {
            super.clearSession();
            this.stackTrace = null;
        }

        @Override
        public StackTraceElement[] getStackTrace() {
            return this.stackTrace;
        }
    }

    /**
     * Stack-trace variant of the lock head, which can also report every owner with its trace.
     */
    private static class RWLockWithStackTrace extends RWLock {
        private StackTraceElement[] stackTrace;

        public RWLockWithStackTrace(long id, int type) {
            super(id, type);
        }

        @Override
        public void set(Session aSession, RWLock lock) {
            super.set(aSession, lock);
            this.stackTrace = aSession.getStackTrace();
        }

        @Override
        public void copyFrom(SessionList sl) {
            super.copyFrom(sl);
            this.stackTrace = sl.getStackTrace();
        }

        @Override
        public void clearSession() {
            super.clearSession();
            this.stackTrace = null;
        }

        @Override
        public StackTraceElement[] getStackTrace() {
            return this.stackTrace;
        }

        @Override
        public Map<Long, StackTraceElement[]> getOwners() {
            // Maps each owner's session id to the trace recorded for it, skipping a head with no
            // session; the returned map cannot be modified.
            Map<Long, StackTraceElement[]> result = new HashMap<Long, StackTraceElement[]>();
            SessionList sl = this;
            do {
                Session s = sl.session;
                if (s != null)
                    result.put(s.getId(), sl.getStackTrace());
                sl = sl.next;
            } while (sl != null);
            return Collections.unmodifiableMap(result);
        }
    }
}
