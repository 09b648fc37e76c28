package xDB.core;

import javax.transaction.xa.Xid;

/**
 * One transaction of a session: its id, where the log stood when it began, and the last record
 * it wrote, from which rollback walks back through the records' previous LSNs.
 */
public final class Transaction {

    private final long id;

    private final long beginLsn;

    private final long tempBeginLsn;

    private final long snapshotVersion;

    private final boolean readOnly;

    private long lastLsn;

    private long headerLsn;

    /** The XA branch, once the transaction is prepared. */
    private Xid xid;

    Transaction(long id, long beginLsn, long tempBeginLsn, long snapshotVersion, boolean readOnly) {
        this.id = id;
        this.beginLsn = beginLsn;
        this.tempBeginLsn = tempBeginLsn;
        this.snapshotVersion = snapshotVersion;
        this.readOnly = readOnly;
    }

    public long getId() {
        return id;
    }

    long getBeginLsn() {
        return beginLsn;
    }

    long getTempBeginLsn() {
        return tempBeginLsn;
    }

    /** Page images installed by commits numbered below this are as new as the transaction sees. */
    long getSnapshotVersion() {
        return snapshotVersion;
    }

    boolean isReadOnly() {
        return readOnly;
    }

    public long getLastLsn() {
        return lastLsn;
    }

    public void setLastLsn(long lsn) {
        lastLsn = lsn;
    }

    Xid getXid() {
        return xid;
    }

    void setXid(Xid xid) {
        this.xid = xid;
    }

    /** Notes the LSN of the segment header the transaction wrote last. */
    public void setHeaderLsn(long lsn) {
        headerLsn = lsn;
    }
}
