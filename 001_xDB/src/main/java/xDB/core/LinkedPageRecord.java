/*
 * Reads and writes one 28-byte record per tree node in a storage slot: three 8-byte node addresses
 * and a 4-byte count. An address of 0 stands for no node, so each getter turns 0 into null and
 * each setter writes 0 for null. Getters read through getData, setters through getWritableData.
 */
package xDB.core;

/**
 * A record of a ref-counted tree (PageTreeNode) in a storage: the addresses of its parent, next and
 * previous nodes (8 bytes each) and the number of children (4 bytes).
 */
public abstract class LinkedPageRecord extends SlotRecord<PageTreeNode> {

    /**
     * Byte offsets in the record: parent 0 to 7, next 8 to 15, previous 16 to 23, count 24 to 27;
     * SIZE is the record length.
     */
    private static final int PARENT = 0, NEXT = 8, PREVIOUS = 16, REF_COUNT = 24, SIZE = 28;

    public LinkedPageRecord(Page page, int slot) {
        super(page, slot);
    }

    /**
     * The slot is taken in the storage given by owner, so createNode puts the node in the same
     * storage as the page and createFor in the library's.
     */
    private static PageTreeNode allocate(Session2 session, long owner) {
        long address = allocateSlot(session, owner, SIZE);
        return new PageTreeNode(session.getPage(pageIdOf(address)), slotAt(address));
    }

    /** A new node in the storage of the page. */
    public static PageTreeNode createNode(Page page) {
        return allocate(page.getSession(), page.getOwnerId());
    }

    /** A new node in the library's storage. */
    public static PageTreeNode createFor(LibraryNode library) {
        return allocate(library.getSession(), library.getStorageId());
    }

    private PageTreeNode read(int field) {
        byte[] data = getSlotPage().getData();
        long address = readLong(data, recordStart(data, getSlot()) + field);
        return address == 0L ? null : new PageTreeNode(pageAt(address), slotAt(address));
    }

    private void write(int field, PageTreeNode node) {
        byte[] data = getSlotPage().getWritableData();
        writeLong(data, recordStart(data, getSlot()) + field, node == null ? 0L : node.getAddress());
    }

    public PageTreeNode getParent() {
        return read(PARENT);
    }

    public void setParent(PageTreeNode parent) {
        write(PARENT, parent);
    }

    /**
     * The unchecked cast leaves the type to the caller; a target type that a PageTreeNode is not
     * fails with ClassCastException where the result is used.
     */
    @SuppressWarnings("unchecked")
    public <R> R getNext() {
        return (R) read(NEXT);
    }

    /**
     * The cast throws ClassCastException for a record that is not a PageTreeNode.
     */
    public void setNext(SlotRecord<PageTreeNode> next) {
        write(NEXT, (PageTreeNode) next);
    }

    public void setNext(PageTreeNode next) {
        write(NEXT, next);
    }

    public PageTreeNode getPrevious() {
        return read(PREVIOUS);
    }

    public void setPrevious(PageTreeNode previous) {
        write(PREVIOUS, previous);
    }

    public int getRefCount() {
        byte[] data = getSlotPage().getData();
        return Page.readInt(data, recordStart(data, getSlot()) + REF_COUNT);
    }

    public void setRefCount(int count) {
        byte[] data = getSlotPage().getWritableData();
        Page.writeInt(data, recordStart(data, getSlot()) + REF_COUNT, count);
    }

    public PageTreeNode getValue() {
        // Requires that this record is a PageTreeNode.
        return (PageTreeNode) this;
    }

    /** Frees the node's record. */
    public void release() {
        // Frees this record's slot only; the addresses held in its fields are left as they are.
        releaseSlot();
    }
}
