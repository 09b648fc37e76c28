package xDB.core;

/**
 * A stored entity of a document type: its name in field 2, the notation name in field 3, the
 * public and system ids in fields 15 and 16; the replacement text as its children. Field 10
 * points to its document type, fields 4 and 5 to the entities before and after it.
 */
public class Entity extends DomNodeBase implements org.w3c.dom.Entity {

    public Entity(Page page, int slot) {
        super(page, slot);
    }

    public static Entity create(DocumentNode doc, String name, String publicId, String systemId, String notationName) {
        Entity e = (Entity) lookup(doc.getSession(), newRecord(doc.getSession(), doc.getStorageId(), NodeRegistry.ENTITY));
        e.setString(NAME, name);
        e.setString(STRING4, publicId);
        e.setString(STRING5, systemId);
        e.setString(VALUE, notationName);
        return e;
    }

    public short getNodeType() {
        return ENTITY_NODE;
    }

    @Override
    DomNodeBase copyInto(DocumentNode doc) {
        return create(doc, getNodeName(), getPublicId(), getSystemId(), getNotationName());
    }

    /** Appends a child of the replacement text, also to a read-only entity. */
    public void addChild(DomNodeBase child) {
        DomNodeBase old = child.getParent();
        if (old != null)
            old.unlinkChild(child);
        linkChild(child, null);
    }

    @Override
    public DomNodeBase getNextSibling() {
        return null;
    }

    @Override
    public DomNodeBase getPreviousSibling() {
        return null;
    }

    public String getPublicId() {
        return getString(STRING4);
    }

    public String getSystemId() {
        return getString(STRING5);
    }

    public String getNotationName() {
        return getString(VALUE);
    }

    public String getInputEncoding() {
        return null;
    }

    public String getXmlEncoding() {
        return null;
    }

    public String getXmlVersion() {
        return null;
    }
}
