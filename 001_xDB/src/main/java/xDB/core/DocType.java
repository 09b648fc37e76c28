/*
 * Stores a DOCTYPE declaration as a node record and presents it through the DOM DocumentType
 * interface. Entities and notations are two singly linked chains: a head field on the document
 * type points to the first node, and each node's NEXT field points to the following one. add
 * appends to the tail after setting the node's OWNER, and getEntities and getNotations snapshot a
 * chain into a read-only map. copyInto rebuilds the record and both chains inside another
 * document.
 */
package xDB.core;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A stored document type: its name in field 2, the internal subset in field 3, the public and
 * system ids in fields 15 and 16. Its entities are a list that starts at field 7, its notations
 * one that starts at field 8 (each points back to the document type in field 10).
 */
public class DocType extends DomNodeBase implements DocumentType {

    public DocType(Page page, int slot) {
        super(page, slot);
    }

    static DocType create(DocumentNode doc, String name, String publicId, String systemId, String internalSubset) {
        // A new record of the DOCUMENT_TYPE kind is allocated in the document's storage and then
        // looked up as a node; the cast relies on that lookup giving a DocType for this kind.
        DocType t = (DocType) lookup(doc.getSession(), newRecord(doc.getSession(), doc.getStorageId(),
                NodeRegistry.DOCUMENT_TYPE));
        t.setString(NAME, name);
        t.setString(STRING4, publicId);
        t.setString(STRING5, systemId);
        t.setString(VALUE, internalSubset);
        return t;
    }

    public short getNodeType() {
        return DOCUMENT_TYPE_NODE;
    }

    @Override
    DomNodeBase copyInto(DocumentNode doc) {
        DocType copy = create(doc, getName(), getPublicId(), getSystemId(), getInternalSubset());
        // Entities are deep-copied through copyInto(doc, true) and notations through cloneFor.
        // Appending each one in turn keeps the source order and points their OWNER at the copy.
        for (DomNodeBase e : list(ATTR))
            copy.addEntity((Entity) e.copyInto(doc, true));
        for (DomNodeBase n : list(META))
            copy.addNotation(((XmlNotation) n).cloneFor(doc));
        return copy;
    }

    @Override
    boolean allowsChild(DomNodeBase child) {
        // Entities and notations live in the side chains, so the node takes no children.
        return false;
    }

    public String getName() {
        return getNodeName();
    }

    public String getPublicId() {
        return getString(STRING4);
    }

    public String getSystemId() {
        return getString(STRING5);
    }

    public String getInternalSubset() {
        return getString(VALUE);
    }

    private List<DomNodeBase> list(int head) {
        List<DomNodeBase> result = new ArrayList<DomNodeBase>();
        // Walks from the head field along NEXT until a null link; an empty chain gives an empty
        // list. Each call rereads the stored links.
        for (DomNodeBase n = getNode(head); n != null; n = n.getNode(NEXT))
            result.add(n);
        return result;
    }

    private void add(int head, DomNodeBase node) {
        // Write access is checked before any link or owner is changed.
        checkWriteAccess();
        // Finding the tail walks the whole chain, so each append costs time linear in the chain's
        // length.
        List<DomNodeBase> nodes = list(head);
        node.setNode(OWNER, this);
        // With an empty chain the head field itself points to the new node; otherwise the last
        // node's NEXT does.
        if (nodes.isEmpty())
            setNode(head, node);
        else
            nodes.get(nodes.size() - 1).setNode(NEXT, node);
    }

    public void addEntity(Entity entity) {
        add(ATTR, entity);
    }

    public void addNotation(XmlNotation notation) {
        add(META, notation);
    }

    public NamedNodeMap getEntities() {
        // The map is built on a snapshot list, so entities added afterwards do not show up in it.
        return map(list(ATTR));
    }

    public NamedNodeMap getNotations() {
        return map(list(META));
    }

    /** The DTD that the catalog of the document's library has under the public id, or null. */
    public SchemaDocument getExternalSchemaDocument() {
        LibraryNode library = getOwnerDocumentNode().getOwnerLibrary();
        // Without an owning library there is no catalog to ask. The result is also null when the
        // catalog's entry for the public id is some other kind of node.
        Node dtd = library == null ? null : library.getCatalog().lookupEntity(getPublicId());
        return dtd instanceof SchemaDocument ? (SchemaDocument) dtd : null;
    }

    /** Takes the document type out of its document. */
    public void detach() {
        DomNodeBase parent = getParent();
        // A document type with no parent is left as it is.
        if (parent != null)
            parent.unlinkChild(this);
    }

    private static NamedNodeMap map(final List<DomNodeBase> nodes) {
        return new NamedNodeMap() {
            public Node getNamedItem(String name) {
                // Names are matched exactly and the first match in chain order wins, so a later
                // node with the same name is never returned by name.
                for (DomNodeBase n : nodes)
                    if (n.getNodeName().equals(name))
                        return n;
                return null;
            }

            public Node item(int index) {
                // An index out of range gives null rather than throwing.
                return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
            }

            public int getLength() {
                return nodes.size();
            }

            public Node getNamedItemNS(String namespaceURI, String localName) {
                // Lookup by namespace always finds nothing.
                return null;
            }

            private Node readOnly() {
                // All four mutators throw NO_MODIFICATION_ALLOWED_ERR through this helper; its
                // Node return type only lets them return its result.
                throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "The map is read-only");
            }

            public Node setNamedItem(Node arg) {
                return readOnly();
            }

            public Node removeNamedItem(String name) {
                return readOnly();
            }

            public Node setNamedItemNS(Node arg) {
                return readOnly();
            }

            public Node removeNamedItemNS(String namespaceURI, String localName) {
                return readOnly();
            }
        };
    }
}
