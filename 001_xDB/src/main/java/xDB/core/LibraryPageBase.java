package xDB.core;

/**
 * A record of a library's storage that holds the address of a tree node (8 bytes): the cursor of a
 * library child.
 */
public abstract class LibraryPageBase extends PageNodeBase {

    public LibraryPageBase(Page page, int slot) {
        super(page, slot);
    }

    public static LibraryCursor allocate(LibraryNode library) {
        Session2 session = library.getSession();
        long address = allocateSlot(session, library.getStorageId(), 8);
        return new LibraryCursor(session.getPage(pageIdOf(address)), slotAt(address));
    }

    public PageTreeNode getTreeNode() {
        byte[] data = getSlotPage().getData();
        long address = readLong(data, recordStart(data, getSlot()));
        return address == 0L ? null : new PageTreeNode(pageAt(address), slotAt(address));
    }

    public void setTreeNode(PageTreeNode node) {
        byte[] data = getSlotPage().getWritableData();
        writeLong(data, recordStart(data, getSlot()), node == null ? 0L : node.getAddress());
    }
}
