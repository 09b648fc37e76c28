/*
 * A stored entity reference node, created by name in a document and copied between documents.
 */
package xDB.core;

import org.w3c.dom.EntityReference;

/**
 * A stored entity reference: its name in field 2, the expansion as its children (read-only).
 */
public class EntityRef extends DomNodeBase implements EntityReference {

    public EntityRef(Page page, int slot) {
        super(page, slot);
    }

    static EntityRef create(DocumentNode doc, String name) {
        // The record is made in the document's storage and read back through lookup, whose result
        // is cast to EntityRef.
        EntityRef r = (EntityRef) lookup(doc.getSession(), newRecord(doc.getSession(), doc.getStorageId(),
                NodeRegistry.ENTITY_REFERENCE));
        r.setString(NAME, name);
        return r;
    }

    public short getNodeType() {
        return ENTITY_REFERENCE_NODE;
    }

    @Override
    DomNodeBase copyInto(DocumentNode doc) {
        return create(doc, getNodeName());
    }

    @Override
    DomNodeBase copyInto(DocumentNode doc, boolean deep) {
        // The deep flag is ignored: the expansion is always copied along with the reference, and
        // the whole copy is then marked read-only.
        DomNodeBase copy = super.copyInto(doc, true);
        copy.setReadOnlyRecursive(true);
        return copy;
    }
}
