package xDB.core;

import com.minetra.versioning.interfaces.MinetraCheckoutIf;

import java.util.Date;

/**
 * A checkout on a branch: a node of the branch's head (the head itself for a checked out version)
 * or a metadata key, with the version it was taken from, the user and the date. Its record, in the
 * storage of the versioned child, is in the branch's list of checkouts; fields: the next checkout,
 * the node, the key, the version, the user, the date and the branch.
 */
public final class Checkout extends PageNodeBase implements MinetraCheckoutIf {

    static final int NEXT = 0, NODE = 1, KEY = 2, VERSION = 3, USER = 4, DATE = 5, BRANCH = 6;

    public Checkout(Page page, int slot) {
        super(page, slot);
    }

    static Checkout create(VersionBranch branch, DomNodeBase node, String key, MinetraVersion2 version) {
        StoredNode owner = MinetraVersion2.versionedChild(branch);
        long address = MinetraVersion2.allocate(owner, 7);
        Checkout c = new Checkout(owner.pageAt(address), slotAt(address));
        MinetraVersion2.set(c, NEXT, MinetraVersion2.get(branch, VersionBranch.CHECKOUTS));
        MinetraVersion2.set(c, NODE, node == null ? 0L : node.getAddress());
        MinetraVersion2.setString(c, KEY, key);
        MinetraVersion2.set(c, VERSION, version == null ? 0L : version.getAddress());
        MinetraVersion2.setString(c, USER, MinetraVersion2.userName(owner.getSession()));
        MinetraVersion2.set(c, DATE, System.currentTimeMillis());
        MinetraVersion2.set(c, BRANCH, branch.getAddress());
        MinetraVersion2.set(branch, VersionBranch.CHECKOUTS, address);
        return c;
    }

    Checkout getNext() {
        long address = MinetraVersion2.get(this, NEXT);
        return address == 0L ? null : new Checkout(pageAt(address), slotAt(address));
    }

    /** The checked out node, null for a metadata key. */
    DomNodeBase getNode() {
        long address = MinetraVersion2.get(this, NODE);
        return address == 0L ? null : DomNodeBase.lookup(getSession(), address);
    }

    String getKey() {
        return MinetraVersion2.getString(this, KEY);
    }

    Version getVersion() {
        return MinetraVersion2.at(this, MinetraVersion2.get(this, VERSION));
    }

    String getUserName() {
        return MinetraVersion2.getString(this, USER);
    }

    Date getDate() {
        return new Date(MinetraVersion2.get(this, DATE));
    }

    /** Ends the checkout: takes it out of its branch's list and frees it. */
    void remove() {
        long address = MinetraVersion2.get(this, BRANCH);
        VersionBranch branch = new VersionBranch(pageAt(address), slotAt(address));
        long next = MinetraVersion2.get(this, NEXT);
        long first = MinetraVersion2.get(branch, VersionBranch.CHECKOUTS);
        if (first == getAddress()) {
            MinetraVersion2.set(branch, VersionBranch.CHECKOUTS, next);
        } else {
            Checkout prev = new Checkout(pageAt(first), slotAt(first));
            while (prev.getNext().getAddress() != getAddress())
                prev = prev.getNext();
            MinetraVersion2.set(prev, NEXT, next);
        }
        MinetraVersion2.releaseString(this, KEY);
        MinetraVersion2.releaseString(this, USER);
        releaseSlot();
    }
}
