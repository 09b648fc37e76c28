package xDB.core;

import org.w3c.dom.DocumentFragment;

/**
 * A stored document fragment: children that are inserted together.
 */
public class DocumentFragment2 extends DomNodeBase implements DocumentFragment {

    public DocumentFragment2(Page page, int slot) {
        super(page, slot);
    }

    static DocumentFragment2 create(Document2 doc) {
        return (DocumentFragment2) lookup(doc.getSession(), newRecord(doc.getSession(), doc.getStorageId(),
                NodeRegistry.FRAGMENT));
    }

    public short getNodeType() {
        return DOCUMENT_FRAGMENT_NODE;
    }

    @Override
    public String getNodeName() {
        return "#document-fragment";
    }

    @Override
    DomNodeBase copyInto(Document2 doc) {
        return create(doc);
    }
}
