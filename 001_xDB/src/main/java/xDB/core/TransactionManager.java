package xDB.core;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hands out transaction ids and commit numbers and knows the running transactions, so it can
 * tell the oldest LSN that a rollback may still need (the undo LSN).
 */
public final class TransactionManager {

    private final Server server;

    private final Map<Long, Transaction> active = new HashMap<Long, Transaction>();

    private long nextId = 1L;

    private long commitVersion;

    private long tempLsn;

    TransactionManager(Server server) {
        this.server = server;
    }

    synchronized Transaction begin(boolean readOnly) {
        Transaction t = new Transaction(nextId++, server.getLog().getEndLsn(), ++tempLsn, commitVersion + 1, readOnly);
        active.put(t.getId(), t);
        return t;
    }

    /** A prepared transaction that recovery found in the log, running again. */
    synchronized Transaction resume(long id, long beginLsn, long lastLsn) {
        Transaction t = new Transaction(id, beginLsn, ++tempLsn, commitVersion + 1, false);
        t.setLastLsn(lastLsn);
        active.put(id, t);
        return t;
    }

    /**
     * Ends a transaction; the undo LSN may move, so the segment cleaner is woken.
     */
    void end(Transaction t) {
        synchronized (this) {
            active.remove(t.getId());
        }
        SegmentCleaner cleaner = server.getCleanupQueue();
        if (cleaner != null)
            cleaner.wakeUp();
    }

    synchronized long nextCommitVersion() {
        return ++commitVersion;
    }

    synchronized long getCommitVersion() {
        return commitVersion;
    }

    synchronized long nextTempLsn() {
        return ++tempLsn;
    }

    synchronized void setNextId(long id) {
        if (id > nextId)
            nextId = id;
    }

    synchronized long getNextId() {
        return nextId;
    }

    /** The begin LSN of the oldest running transaction, else the end of the log. */
    synchronized long getUndoLsn() {
        long lsn = server.getLog().getEndLsn();
        for (Transaction t : active.values())
            lsn = Math.min(lsn, t.getBeginLsn());
        return lsn;
    }

    synchronized long getTempUndoLsn() {
        long lsn = tempLsn + 1;
        for (Transaction t : active.values())
            lsn = Math.min(lsn, t.getTempBeginLsn());
        return lsn;
    }

    synchronized int activeCount() {
        return active.size();
    }

    /** The running transactions that wrote records, with their last LSN. */
    synchronized Map<Long, Long> activeTable() {
        Map<Long, Long> table = new LinkedHashMap<Long, Long>();
        for (Transaction t : active.values())
            if (t.getLastLsn() != 0L)
                table.put(t.getId(), t.getLastLsn());
        return table;
    }

    /**
     * Forces what the transactions logged to disk.
     */
    public void flushPending() {
        server.getLog().flush();
    }
}
