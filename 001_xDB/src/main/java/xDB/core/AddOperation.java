/*
 * Logs and replays the insertion of a held node at a target path: create allocates a one-unit
 * record slot on a document page for the path and stores the node, apply parses the path into
 * parent and position and inserts an imported deep copy, and the inverse is a rollback of the same
 * path.
 */
package xDB.core;

/**
 * Inserts (a copy of) the node it holds so that it gets the target path.
 */
public final class AddOperation extends PageOperation {

    public AddOperation(Page page, int slot) {
        super(page, slot);
    }

    static AddOperation create(DocumentNode document, String path, DomNodeBase node) {
        long address = allocate(document, 1, path);
        AddOperation op = new AddOperation(document.pageAt(address), slotAt(address));
        op.setHeldNode(node);
        return op;
    }

    @Override
    public void apply(DocumentNode document) {
        String path = getTargetPath();
        int slash = path.lastIndexOf('/');
        DomNodeBase parent = resolvePath(path.substring(0, slash), document);
        // For the path /a/b[3] the parent path is /a and index is 3, so the copy goes before
        // childAt(2).
        int index = Integer.parseInt(path.substring(path.lastIndexOf('[') + 1, path.lastIndexOf(']')));
        parent.insertBefore(document.importNode(getHeldNode(), true), parent.childAt(index - 1));
    }

    @Override
    public PageOperation createInverse(DocumentNode document) {
        return RollbackOperation.create(document, getTargetPath());
    }

    @Override
    public void print(NameBase names) {
        System.out.println("add " + getTargetPath() + " " + getHeldNode().getNodeName());
    }

    /** The held node stays with the document; nothing else to do. */
    @Override
    public void commit() {
    }

    @Override
    public long size() {
        return recordSize();
    }
}
