package xDB.core;

import java.util.Arrays;

import javax.transaction.xa.Xid;

/**
 * A copy of an Xid that compares by value, so it can be a map key. In a prepare record of the log
 * it is stored as the format id (4 bytes), the length and bytes of the global transaction id and
 * the length and bytes of the branch qualifier.
 */
public final class XidWrapper implements Xid {

    private final int formatId;

    private final byte[] globalTransactionId;

    private final byte[] branchQualifier;

    public XidWrapper(Xid xid) {
        formatId = xid.getFormatId();
        globalTransactionId = xid.getGlobalTransactionId().clone();
        branchQualifier = xid.getBranchQualifier().clone();
    }

    private XidWrapper(int formatId, byte[] globalTransactionId, byte[] branchQualifier) {
        this.formatId = formatId;
        this.globalTransactionId = globalTransactionId;
        this.branchQualifier = branchQualifier;
    }

    /** The bytes the Xid takes in a record. */
    int length() {
        return 6 + globalTransactionId.length + branchQualifier.length;
    }

    void write(byte[] record, int off) {
        Page.writeInt(record, off, formatId);
        record[off + 4] = (byte) globalTransactionId.length;
        System.arraycopy(globalTransactionId, 0, record, off + 5, globalTransactionId.length);
        off += 5 + globalTransactionId.length;
        record[off] = (byte) branchQualifier.length;
        System.arraycopy(branchQualifier, 0, record, off + 1, branchQualifier.length);
    }

    static XidWrapper read(byte[] record, int off) {
        int g = record[off + 4] & 0xff, b = record[off + 5 + g] & 0xff;
        return new XidWrapper(Page.readInt(record, off), Arrays.copyOfRange(record, off + 5, off + 5 + g),
                Arrays.copyOfRange(record, off + 6 + g, off + 6 + g + b));
    }

    public int getFormatId() {
        return formatId;
    }

    public byte[] getGlobalTransactionId() {
        return globalTransactionId.clone();
    }

    public byte[] getBranchQualifier() {
        return branchQualifier.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof XidWrapper))
            return false;
        XidWrapper other = (XidWrapper) o;
        return formatId == other.formatId && Arrays.equals(globalTransactionId, other.globalTransactionId)
                && Arrays.equals(branchQualifier, other.branchQualifier);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * formatId + Arrays.hashCode(globalTransactionId)) + Arrays.hashCode(branchQualifier);
    }
}
