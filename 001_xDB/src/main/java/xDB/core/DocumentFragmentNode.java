/*
 * Stored document fragment node whose record lives in a document's storage.
 */
package xDB.core;

import org.w3c.dom.DocumentFragment;

/**
 * A stored document fragment: children that are inserted together.
 */
public class DocumentFragmentNode extends DomNodeBase implements DocumentFragment {

    public DocumentFragmentNode(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Allocates a new FRAGMENT record in the document's storage and looks the node up from it.
     */
    static DocumentFragmentNode create(DocumentNode doc) {
        return (DocumentFragmentNode) lookup(doc.getSession(), newRecord(doc.getSession(), doc.getStorageId(),
                NodeRegistry.FRAGMENT));
    }

    public short getNodeType() {
        return DOCUMENT_FRAGMENT_NODE;
    }

    @Override
    public String getNodeName() {
        return "#document-fragment";
    }

    /**
     * Copying makes a new empty fragment in the target; no children are copied here.
     */
    @Override
    DomNodeBase copyInto(DocumentNode doc) {
        return create(doc);
    }
}
