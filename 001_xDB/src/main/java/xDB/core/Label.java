package xDB.core;

/**
 * A version label: a name stored in a slot of a library child's storage.
 */
public final class Label extends PageNodeBase {

    public Label(Page page, int slot) {
        super(page, slot);
    }

    /** Stores a label with the given name in the storage of the library child. */
    public static Label create(ContextNode owner, String name) {
        Session2 session = owner.getInternalSession();
        long address = allocateSlot(session, owner.getStorageId(), Page.utf8Length(name) + 1);
        Page page = session.getPage(pageIdOf(address));
        byte[] data = page.getWritableData();
        Page.writeString(data, recordStart(data, slotAt(address)) + 1, name);
        return new Label(page, slotAt(address));
    }

    public String getName() {
        checkReadAccess();
        byte[] data = getSlotPage().getData();
        int off = slotOffset(data, getSlot());
        return Page.readString(data, Page.readUnsignedShort(data, off) + 1, Page.readUnsignedShort(data, off - 2));
    }

    /** A copy of this label in the storage of another library child. */
    public Label copyTo(ContextNode owner) {
        return create(owner, getName());
    }
}
