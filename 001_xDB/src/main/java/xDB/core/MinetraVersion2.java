package xDB.core;

/**
 * A version of a library child: a record that points to the stored copy the version keeps.
 */
public class MinetraVersion2 extends PageNodeBase {

    public MinetraVersion2(Page page, int slot) {
        super(page, slot);
    }

    /** Keeps a copy (a library child of its own storage) as a version, in the owner's storage. */
    static MinetraVersion2 create(ContextNode owner, StoredNode copy) {
        Session2 session = owner.getInternalSession();
        long address = allocateSlot(session, owner.getStorageId(), 8);
        Page page = session.getPage(pageIdOf(address));
        byte[] data = page.getWritableData();
        writeLong(data, Page.readUnsignedShort(data, slotOffset(data, slotAt(address))), copy.getAddress());
        return new MinetraVersion2(page, slotAt(address));
    }

    /** The stored copy of the version. */
    public StoredNode getAsLibraryChild() {
        byte[] data = getSlotPage().getData();
        return (StoredNode) Lock.lookup(getSession(), readLong(data, Page.readUnsignedShort(data, slotOffset(data, getSlot()))));
    }

    /** Pages the version's copy takes. */
    public long countPages() {
        return getAsLibraryChild().countNodePages();
    }
}
