package xDB.core;

/**
 * A record of an edit operation in a document's storage: its type (1 byte), the address of the
 * node it holds (8 bytes, 0 for none) and the path of its target, to the end of the record.
 */
public abstract class PagePrinter extends PageNodeBase {

    public PagePrinter(Page page, int slot) {
        super(page, slot);
    }

    /** Allocates an operation record in the document's storage; returns its address. */
    static long allocate(DocumentNode document, int type, String path) {
        Session2 session = document.getSession();
        long address = allocateSlot(session, document.getStorageId(), 9 + Page.utf8Length(path));
        byte[] data = session.getPage(pageIdOf(address)).getWritableData();
        int start = recordStart(data, slotAt(address));
        data[start] = (byte) type;
        Page.writeString(data, start + 9, path);
        return address;
    }

    public static int readOperationType(Page page, int slot) {
        byte[] data = page.getData();
        return data[recordStart(data, slot)];
    }

    public String getTargetPath() {
        byte[] data = getSlotPage().getData();
        return Page.readString(data, recordStart(data, getSlot()) + 9,
                Page.readUnsignedShort(data, slotOffset(data, getSlot()) - 2));
    }

    /** The node the operation holds, or null. */
    DomNodeBase getHeldNode() {
        byte[] data = getSlotPage().getData();
        long address = readLong(data, recordStart(data, getSlot()) + 1);
        return address == 0L ? null : DomNodeBase.lookup(getSession(), address);
    }

    void setHeldNode(DomNodeBase node) {
        byte[] data = getSlotPage().getWritableData();
        writeLong(data, recordStart(data, getSlot()) + 1, node == null ? 0L : node.getAddress());
    }

    /** Bytes of the record. */
    long recordSize() {
        byte[] data = getSlotPage().getData();
        int off = slotOffset(data, getSlot());
        return Page.readUnsignedShort(data, off - 2) - Page.readUnsignedShort(data, off);
    }
}
