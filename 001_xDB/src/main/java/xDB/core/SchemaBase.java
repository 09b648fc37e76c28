package xDB.core;

import java.io.IOException;

/**
 * The stored side of a schema document (SchemaDocument): a document of its own kind whose content
 * type (1 DTD, 2 XML Schema, 3 RelaxNG) and subset flag are kept in bits 4-5 and 8 of field 14,
 * its system id as its document URI, the document type it belongs to (an internal subset) in field
 * 8 and its generated DTD text in a text record that field 17 points to. Its name is its public
 * id or schema id in CatalogRegistry's stored form. A schema document that is a child of a library
 * is registered in that library's catalog.
 */
public abstract class SchemaBase extends DocumentNode {

    private static final int TYPE_SHIFT = 4, TYPE_MASK = 0x30, SUBSET = 0x100;

    public SchemaBase(Page page, int slot) {
        super(page, slot);
    }

    /**
     * A new schema document in a storage of its own (in the transaction's in-memory pages if
     * temporary). kind is the node kind of a document; the record gets the schema document kind.
     * With declarationRoot a DTD gets the root element that holds its declarations.
     */
    public static SchemaDocument createSchemaDocument(Segment segment, boolean temporary, int flagBytes, int kind,
            long id, int options, int contentType, boolean declarationRoot) {
        Session2 session = (Session2) segment.getSession();
        SchemaDocument doc = (SchemaDocument) lookup(session, newRecord(session, temporary ? TEMPORARY : 0L,
                NodeRegistry.SCHEMA));
        doc.setRef(ATTR, PagedNameTable.create(doc).getAddress());
        if (options != 0)
            doc.applyOptions(options);
        doc.setNumber(CODE, contentType << TYPE_SHIFT);
        if (declarationRoot && contentType == 1)
            doc.appendChild(doc.createElement("schema"));
        return doc;
    }

    public int getContentType() {
        return (int) (getNumber(CODE) & TYPE_MASK) >> TYPE_SHIFT;
    }

    public boolean getSubsetFlag() {
        return (getNumber(CODE) & SUBSET) != 0;
    }

    public void setSubsetFlag(boolean subset) {
        long code = getNumber(CODE);
        setNumber(CODE, subset ? code | SUBSET : code & ~SUBSET);
    }

    public String getStoredSystemId() {
        return getDocumentURI();
    }

    public void setStoredSystemId(String systemId) {
        setDocumentURI(systemId);
    }

    public DocType getLinkedDoctype() {
        return (DocType) getNode(META);
    }

    public void linkDoctype(DocType doctype) {
        setNode(META, doctype);
    }

    /** Appends the document to the library (registered in its catalog), or only gives it the library. */
    public void addToLibrary(LibraryNode library, boolean register) {
        if (library == null)
            return;
        if (register) {
            library.appendChild(this);
            registerInCatalog();
        } else {
            setOwnerLibrary(library);
        }
    }

    public void setParentLibrary(LibraryNode library) {
        if (getParent() == null)
            setOwnerLibrary(library);
    }

    /** The catalog of the document's library (of the root library if it has none). */
    public CatalogRegistry getCatalog() {
        LibraryNode library = getParentLibrary();
        return (library != null ? library : getSession().getDatabase().getRoot()).getCatalog();
    }

    /** The catalog the document is registered in, or null. */
    public CatalogRegistry getRegisteredCatalog() {
        DomNodeBase parent = getParent();
        return parent instanceof LibraryNode ? ((LibraryNode) parent).getCatalog() : null;
    }

    public abstract void registerInCatalog();

    public String getStoredDtd() {
        DomNodeBase text = getNode(CONTENTS);
        return text == null ? null : ((TextNode) text).getData();
    }

    public void storeDtd(String dtd) {
        DomNodeBase text = getNode(CONTENTS);
        if (text == null)
            setNode(CONTENTS, createTextNode(dtd));
        else
            ((TextNode) text).setData(dtd);
    }

    /** Takes the document out of its library (or drops it) and frees its storage. */
    public void release() {
        DomNodeBase parent = getParent();
        if (parent instanceof LibraryNode)
            parent.removeChild(this);
        else
            kill();
    }

    public void readObject(Deserializer deserializer) throws IOException {
        DocumentContext.readTree(deserializer, this);
    }

    @Override
    public void deserialize(Deserializer deserializer) throws IOException {
        readObject(deserializer);
    }
}
