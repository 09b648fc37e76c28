/*
 * Removes a node: apply resolves the target path in the document and detaches that node from its
 * parent. The inverse re-adds a deep copy through AddOperation, so createInverse has to run while
 * the node is still in place, before apply. Commit does nothing, and the size is the record size.
 */
package xDB.core;

/**
 * Removes the node at the target path.
 */
public final class RollbackOperation extends PageOperation {

    public RollbackOperation(Page page, int slot) {
        super(page, slot);
    }

    static RollbackOperation create(DocumentNode document, String path) {
        // The record is allocated with kind 2 for the path, and the returned address supplies both
        // the page and the slot.
        long address = allocate(document, 2, path);
        return new RollbackOperation(document.pageAt(address), slotAt(address));
    }

    @Override
    public void apply(DocumentNode document) {
        DomNodeBase node = resolvePath(getTargetPath(), document);
        node.getParent().removeChild(node);
    }

    /** Adds back a copy of the node the operation removes. */
    @Override
    public PageOperation createInverse(DocumentNode document) {
        // importNode with true makes a deep copy, so the added node keeps the removed node's
        // subtree.
        return AddOperation.create(document, getTargetPath(), document.importNode(resolvePath(getTargetPath(), document), true));
    }

    @Override
    public void print(NameBase names) {
        System.out.println("remove " + getTargetPath());
    }

    @Override
    public void commit() {
    }

    @Override
    public long size() {
        return recordSize();
    }
}
