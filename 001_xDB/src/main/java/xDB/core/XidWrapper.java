package xDB.core;

import java.util.Arrays;

import javax.transaction.xa.Xid;

/**
 * A copy of an Xid that compares by value, so it can be a map key.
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
