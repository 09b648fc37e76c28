package xDB.core;

import java.util.Collections;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Queue;

/**
 * Cleans extent segments.
 *
 */
public final class SegmentCleaner extends SessionWorker<ExtentSegment> {

    /**
     * Orders segments by queue LSN, lowest first, so peek always returns the oldest segment in
     * each queue.
     */
    private static final Comparator<ExtentSegment> segmentOrder = new Comparator<ExtentSegment>() {
        @Override
        public int compare(ExtentSegment segment1, ExtentSegment segment2) {
            assert segment1 != segment2;
            final long lsn1 = segment1.getQueueLsn();
            final long lsn2 = segment2.getQueueLsn();
            return lsn1 == lsn2 ? 0 : (lsn1 < lsn2 ? -1 : 1);
        }
    };

    private final Queue<ExtentSegment> persistentSegments = new PriorityQueue<>(11, segmentOrder);
    private final Queue<ExtentSegment> temporarySegments = new PriorityQueue<>(11, segmentOrder);

    /**
     * Constructs a new <code>SegmentCleaner</code> to clean extent segments.
     *
     * @param server the server whose segments are cleaned
     */
    public SegmentCleaner(final Server server) {
        super(server, "segment cleaner");
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public ExtentSegment fetchItem(final Server server) {
        // Persistent segments are served before temporary ones. notifyAll wakes threads in
        // waitWhileBusy so they recheck after a queue shrinks.
        assert Thread.holdsLock(this);
        if (hasReclaimablePersistent(server)) {
            notifyAll();
            return persistentSegments.remove();
        }
        if (hasReclaimableTemporary(server)) {
            notifyAll();
            return temporarySegments.remove();
        }
        return null;
    }

    /**
     * Only the head is tested: when the lowest LSN is not below the clean LSN, no other queued
     * segment is either.
     */
    private boolean hasReclaimablePersistent(final Server server) {
        return !persistentSegments.isEmpty() && persistentSegments.peek().getQueueLsn() < server.getPersistentCleanLsn();
    }

    private boolean hasReclaimableTemporary(final Server server) {
        return !temporarySegments.isEmpty() && temporarySegments.peek().getQueueLsn() < server.getTemporaryCleanLsn();
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void handleItem(final Session session, final ExtentSegment segment) {
        segment.cleanExtentQueue(session, true);
    }

    /**
     * Adds an ExtentSegment to be cleaned, unless it is already queued.
     *
     * @param segment ExtentSegment to be enqueued
     */
    public synchronized void add(final ExtentSegment segment) {
        assert segment.getQueueLsn() != 0
                || !segment.isQueueEmpty();
        // contains is a linear scan, and it keeps each segment queued at most once.
        if (segment.isTemporary()) {
            if (temporarySegments.contains(segment)) {
                return;
            }
            temporarySegments.add(segment);
        } else {
            assert !segment.getFile().isTemporary();
            if (persistentSegments.contains(segment)) {
                return;
            }
            persistentSegments.add(segment);
        }
        this.notifyAll();
    }

    /**
     * Removes an ExtentSegment from the cleaner, if it is already present.
     *
     * @param segment ExtentSegment to be removed
     * @return true if and only if the segment was removed from the queue,
     * otherwise false. The segment is never present in the queue after this
     * method call.
     */
    public synchronized boolean remove(final ExtentSegment segment) {
        assert segment.getQueueLsn() != 0
                || !segment.isQueueEmpty();
        boolean remove;
        if (segment.isTemporary()) {
            remove = removeFrom(temporarySegments, segment);
        } else {
            remove = removeFrom(persistentSegments, segment);
        }
        notifyAll();
        return remove;
    }

    /**
     * Waits until no reclaimable ExtentSegments are left in the queues.
     *
     * @param server server for which to clean the ExtentSegments
     */
    public void cleanAll(final Server server) {
        server.getLog().flush();
        // Loops because segments can become reclaimable while waiting. The final check runs with
        // the worker suspended and the lock held, and only a negative result ends the loop.
        while (true) {
            waitWhileBusy(server);
            suspend();
            final boolean hasSegment;
            synchronized (this) {
                hasSegment = hasWork(server);
            }
            resume();
            if (!hasSegment) {
                break;
            }
        }
    }

    private synchronized void waitWhileBusy(final Server server) {
        // Interrupts do not end the wait; the interrupt flag is restored once no reclaimable
        // segments are left.
        boolean interrupted = false;
        while (hasWork(server)) {
            try {
                wait();
            } catch (InterruptedException ex) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private boolean hasWork(final Server server) {
        return hasReclaimablePersistent(server) || hasReclaimableTemporary(server);
    }

    public void discard(final ExtentSegment segment) {
        suspend();
        synchronized (this) {
            if (segment.isTemporary()) {
                removeFrom(temporarySegments, segment);
            } else {
                removeFrom(persistentSegments, segment);
            }
            notifyAll();
        }
        resume();
    }

    private boolean removeFrom(Queue<ExtentSegment> queue, final ExtentSegment segment) {
        // removeAll drops every equal entry, not only the first one as remove(Object) would.
        return queue.removeAll(Collections.singleton(segment));
    }

    /**
     * Reclaimability depends on the server's clean LSNs, which change outside this class, so
     * waiters only recheck when notified.
     */
    public synchronized void wakeUp() {
        notifyAll();
    }
}
