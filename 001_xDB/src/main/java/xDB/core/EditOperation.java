package xDB.core;

/**
 * An edit of a document kept in its edit log: a target path and a node. Subclasses apply it to
 * a document (XmlDocument) and copy it into another one.
 */
public abstract class EditOperation extends PageOperation {

    public EditOperation(Page page, int slot) {
        super(page, slot);
    }

    /** A new insert-as-first-child operation of the given type code in the document's storage. */
    public static InsertAppendOperation newOperation(XmlDocument document, int type, String path) {
        long address = allocate((DocumentNode) document, type, path);
        return new InsertAppendOperation(((DocumentNode) document).pageAt(address), slotAt(address));
    }

    public void setNode(XmlNode node) {
        setHeldNode((DomNodeBase) node);
    }

    public XmlNode getNodeData() {
        return getHeldNode();
    }

    /** A copy of the data node owned by the document. */
    public XmlNode createNode(XmlDocument document, XmlNode data) {
        return document.importNode(data);
    }

    public XmlNode findNode(String path, XmlDocument document) {
        return resolvePath(path, (DomNodeBase) document);
    }

    public abstract void apply(XmlDocument document);

    public abstract PageOperation duplicate(XmlDocument document);

    @Override
    public void apply(DocumentNode document) {
        apply((XmlDocument) document);
    }

    /** Removes the first child of the target, which the edit inserts. */
    @Override
    public PageOperation createInverse(DocumentNode document) {
        return RollbackOperation.create(document, getTargetPath() + "/node()[1]");
    }

    @Override
    public void print(NameBase names) {
        System.out.println(toString());
    }

    @Override
    public void commit() {
    }

    @Override
    public long size() {
        return recordSize();
    }
}
