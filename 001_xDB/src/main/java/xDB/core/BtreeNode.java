package xDB.core;

/**
 * A record of the index list of the library child that owns a B-tree store, made for an index of
 * that store; attaching it puts it first in the child's list.
 */
public final class BtreeNode extends IndexNode {

    public BtreeNode(Page page, int slot) {
        super(page, slot);
    }

    public static IndexNode create(BtreeIndex index, int keytype) {
        Session2 session = index.getSession();
        long owner = Page.readOwnerId(index.getSlotPage().getData());
        IndexNode node = IndexNode.create(Context.contextOf(session.getPage(owner), 0));
        return new BtreeNode(node.getSlotPage(), node.getSlot());
    }

    /** Links the record in front of its owner's index list. */
    void attachTo(BtreeIndex index) {
        setNext(getOwner().getFirstIndexNode());
        becomeRoot();
    }
}
