/*
 * Keeps a library page slot paired with a page-tree node: create allocates both for the owning
 * library, and clear unlinks the node before releasing the slot.
 */
package xDB.core;

public final class LibraryCursor extends LibraryPageBase {
	public LibraryCursor(Page page, int slot) {
        super(page, slot);
    }
	
    public static LibraryCursor create(LibraryNode ownerLibrary) {
        LibraryCursor context = allocate(ownerLibrary);
        PageTreeNode treenode = PageTreeNode.createFor(ownerLibrary);
        context.setTreeNode(treenode);
        return context;
    }
    
	public void clear() {
		getTreeNode().unlinkAndRelease();
		releaseSlot();
	}
}
