package xDB.core;

import com.minetra.error.MinetraException;

/**
 * The kinds of stored node records: the first byte of a node record, and the class that handles it.
 */
public final class NodeRegistry {

    static final int ELEMENT = 1, ATTRIBUTE = 2, TEXT = 3, CDATA = 4, ENTITY_REFERENCE = 5, ENTITY = 6,
            PROCESSING_INSTRUCTION = 7, NOTATION = 8, COMMENT = 9, BLOB = 10, DOCUMENT = 11, DOCUMENT_TYPE = 12,
            FRAGMENT = 13, LIBRARY = 14, SCHEMA = 15;

    private NodeRegistry() {
    }

    /** The handle of the node whose record is at the slot. */
    static DomNodeBase load(Page page, int slot) {
        return create(DomNodeBase.kindAt(page.getSession(), PageNodeBase.addressOf(page.getPageId(), slot)), page, slot);
    }

    static DomNodeBase create(int kind, Page page, int slot) {
        switch (kind) {
        case ELEMENT:
            return new ElementNode(page, slot);
        case ATTRIBUTE:
            return new AttributeNode(page, slot);
        case TEXT:
        case CDATA:
        case PROCESSING_INSTRUCTION:
        case COMMENT:
            return new TextNode(page, slot);
        case ENTITY_REFERENCE:
            return new EntityRef(page, slot);
        case ENTITY:
            return new Entity(page, slot);
        case NOTATION:
            return new XmlNotation(page, slot);
        case DOCUMENT:
            return new DocumentNode(page, slot);
        case DOCUMENT_TYPE:
            return new DocType(page, slot);
        case FRAGMENT:
            return new DocumentFragmentNode(page, slot);
        case LIBRARY:
            return new LibraryNode(page, slot);
        case SCHEMA:
            return new SchemaDocument(page, slot);
        case BLOB:
            return new BlobNode(page, slot);
        default:
            throw new MinetraException(104, "No node of kind " + kind + " at " + Long.toHexString(page.getPageId()) + "/"
                    + slot);
        }
    }

    /** The kind code of a stored node, as its record holds it. */
    public static int entryFor(StoredNode node) {
        return node.recordKind();
    }
}
