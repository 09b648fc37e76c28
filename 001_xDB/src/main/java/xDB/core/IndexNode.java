package xDB.core;

/**
 * A record of the index list of a library child: the address of the next record (8 bytes) and of
 * the index it holds (8 bytes), in the child's storage. The child's record points to the first.
 */
public class IndexNode extends SlotRecord<Cursor2> {

    public IndexNode(Page page, int slot) {
        super(page, slot);
    }

    /** An empty list record in the storage of the library child. */
    public static IndexNode create(Context owner) {
        Session2 session = owner.getInternalSession();
        long address = allocateSlot(session, owner.getStorageId(), 16);
        return new IndexNode(session.getPage(pageIdOf(address)), slotAt(address));
    }

    private void write(int field, long address) {
        checkWritable();
        writeLongField(field, address);
    }

    /** The library child whose list this is: its record is slot 0 of its storage's first page. */
    StoredNode getOwner() {
        return (StoredNode) Context.contextOf(getSession().getPage(getOwnerId()), 0);
    }

    @SuppressWarnings("unchecked")
    public <R> R getNext() {
        long next = readLongField(0);
        return next == 0L ? null : (R) new IndexNode(pageAt(next), slotAt(next));
    }

    public void setNext(SlotRecord<Cursor2> next) {
        write(0, next == null ? 0L : next.getAddress());
    }

    public Cursor2 getCursor() {
        long index = readLongField(1);
        return index == 0L ? null : Cursor2.load(getSession(), index);
    }

    public void setCursor(Cursor2 index) {
        write(1, index == null ? 0L : index.getAddress());
    }

    public Cursor2 getValue() {
        return getCursor();
    }

    @Override
    public void becomeRoot() {
        getOwner().setFirstIndexNode(this);
    }

    /** Takes the record out of its owner's list and frees it. */
    public void remove() {
        getOwner().removeIndexNode(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IndexNode && ((IndexNode) o).getAddress() == getAddress();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(getAddress());
    }
}
