package xDB.core;

/**
 * Replaces the node at the target path by (a copy of) the node it holds.
 */
public final class ChangeOperation extends PageOperation {

    public ChangeOperation(Page page, int slot) {
        super(page, slot);
    }

    static ChangeOperation create(DocumentNode document, String path, DomNodeBase node) {
        long address = allocate(document, 3, path);
        ChangeOperation op = new ChangeOperation(document.pageAt(address), slotAt(address));
        op.setHeldNode(node);
        return op;
    }

    @Override
    public void apply(DocumentNode document) {
        DomNodeBase old = resolvePath(getTargetPath(), document);
        old.getParent().replaceChild(document.importNode(getHeldNode(), true), old);
    }

    /** Changes back to a copy of the node the operation replaces. */
    @Override
    public PageOperation createInverse(DocumentNode document) {
        return create(document, getTargetPath(), document.importNode(resolvePath(getTargetPath(), document), true));
    }

    @Override
    public void print(NameBase names) {
        System.out.println("change " + getTargetPath() + " to " + getHeldNode().getNodeName());
    }

    @Override
    public void commit() {
    }

    @Override
    public long size() {
        return recordSize();
    }
}
