/*
 * Stored document node: its record holds the document's properties, and the create methods build
 * every new node in its storage. importNode copies nodes of another DOM implementation by type,
 * and the library's own nodes through their copyInto. adoptNode and renameNode take only nodes
 * from the same storage. getDocumentElement, getDoctype and getElementById scan children or
 * elements on each call. normalizeDocument merges text and can revalidate by reparsing a
 * serialized copy into a temporary library, while serialize and deserialize pair
 * Serializer.writeTree with DocumentContext.readTree.
 */
package xDB.core;

import com.minetra.dom.interfaces.MinetraDocumentIf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.dom.DOMInputImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DOMStringList;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;

/**
 * A stored document: a library child whose storage holds all its nodes. Besides the library
 * child's fields its record keeps the name table (field 7), the document URI (field 3), the XML
 * encoding (field 13), the XML version and standalone flag (field 14: bit 1 version 1.1, bit 2
 * standalone) and the input encoding (field 18).
 */
public class DocumentNode extends StoredNode implements MinetraDocumentIf, XmlDocument, DocumentTraversal {

    /**
     * Created on first use by getDomConfig and kept only in this object, not in the stored record.
     */
    private DomConfig domConfig;

    public DocumentNode(Page page, int slot) {
        super(page, slot);
    }

    /** A new empty document owned by the library (not appended). */
    static DocumentNode create(Session2 session, LibraryNode owner) {
        // Shorthand for a document in ordinary, non-temporary storage.
        return create(session, owner, false);
    }

    /** A new empty document, in the transaction's in-memory pages if temporary. */
    static DocumentNode create(Session2 session, LibraryNode owner, boolean temporary) {
        DocumentNode doc = (DocumentNode) lookup(session, newRecord(session, temporary ? TEMPORARY : 0L,
                NodeRegistry.DOCUMENT));
        doc.setOwnerLibrary(owner);
        // Each document gets its own name table, whose address is kept in the ATTR reference and
        // decoded again by getNameBase.
        doc.setRef(ATTR, PagedNameTable.create(doc).getAddress());
        return doc;
    }

    public short getNodeType() {
        return DOCUMENT_NODE;
    }

    @Override
    public String getNodeName() {
        return "#document";
    }

    @Override
    public Document getOwnerDocument() {
        // As DOM specifies, a document's owner document is null.
        return null;
    }

    @Override
    public String getTextContent() {
        // As DOM specifies for a document, textContent is null and setting it does nothing.
        return null;
    }

    @Override
    public void setTextContent(String text) {
    }

    public NameBase getNameBase() {
        long address = getRef(ATTR);
        // Splits the stored address into a page and a slot; a new table view is made on each call.
        return new PagedNameTable(pageAt(address), slotAt(address));
    }

    @Override
    DomNodeBase copyInto(DocumentNode doc) {
        // A document cannot be copied node by node through copyInto.
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "A document is copied with Library2.importNode");
    }

    @Override
    boolean allowsChild(DomNodeBase child) {
        // At most one element and one document type may be children. Besides them only comments
        // and processing instructions are allowed, so a top-level text node, CDATA section or
        // entity reference is refused.
        short type = child.getNodeType();
        if (type == ELEMENT_NODE)
            return getDocumentElement() == null;
        if (type == DOCUMENT_TYPE_NODE)
            return getDoctype() == null;
        return type == COMMENT_NODE || type == PROCESSING_INSTRUCTION_NODE;
    }

    /* ------------------------------------------------------------------
     *  Creating nodes
     * ------------------------------------------------------------------ */

    public ElementNode createElement(String tagName) {
        return ElementNode.create(this, null, tagName, true);
    }

    public ElementNode createElementNS(String namespaceURI, String qualifiedName) {
        return ElementNode.create(this, namespaceURI, qualifiedName, false);
    }

    public AttributeNode createAttribute(String name) {
        return AttributeNode.create(this, null, name, true);
    }

    public AttributeNode createAttributeNS(String namespaceURI, String qualifiedName) {
        return AttributeNode.create(this, namespaceURI, qualifiedName, false);
    }

    /** An attribute that is an ID. */
    public AttributeNode createIDAttributeNS(String namespaceURI, String qualifiedName) {
        AttributeNode a = createAttributeNS(namespaceURI, qualifiedName);
        // The same as createAttributeNS, plus the ID_ATTRIBUTE flag set on the new node.
        a.setFlag(ID_ATTRIBUTE, true);
        return a;
    }

    public DocumentFragmentNode createDocumentFragment() {
        return DocumentFragmentNode.create(this);
    }

    public TextNode createTextNode(String data) {
        // Text, comment and CDATA nodes share TextNode and differ only by registry kind. They have
        // no name, hence the null where a processing instruction passes its target.
        return TextNode.create(this, NodeRegistry.TEXT, null, data);
    }

    public TextNode createComment(String data) {
        return TextNode.create(this, NodeRegistry.COMMENT, null, data);
    }

    public TextNode createCDATASection(String data) {
        return TextNode.create(this, NodeRegistry.CDATA, null, data);
    }

    public TextNode createProcessingInstruction(String target, String data) {
        // The target must be a valid name, or INVALID_CHARACTER_ERR is thrown before any node is
        // made; the data is not checked.
        if (!XmlNameValidator.isValidName(target, false))
            throw new DOMException(DOMException.INVALID_CHARACTER_ERR, "Invalid target: " + target);
        return TextNode.create(this, NodeRegistry.PROCESSING_INSTRUCTION, target, data);
    }

    public EntityRef createEntityReference(String name) {
        if (!XmlNameValidator.isValidName(name, false))
            throw new DOMException(DOMException.INVALID_CHARACTER_ERR, "Invalid name: " + name);
        return EntityRef.create(this, name);
    }

    public DocType createDocType(String name, String publicId, String systemId, String internalSubset) {
        return DocType.create(this, name, publicId, systemId, internalSubset);
    }

    /* ------------------------------------------------------------------
     *  Copying nodes in
     * ------------------------------------------------------------------ */

    /** A copy of a node of any document (DOM or stored) owned by this document. */
    public DomNodeBase importNode(Node node, boolean deep) {
        // Nodes of this library take the other overload; only nodes of another DOM implementation
        // are rebuilt by type below.
        if (node instanceof DomNodeBase)
            return importNode((DomNodeBase) node, deep);
        DomNodeBase copy;
        switch (node.getNodeType()) {
        case ELEMENT_NODE: {
            // A null local name marks a node made without namespaces (DOM Level 1), which is
            // rebuilt the same way.
            ElementNode e = node.getLocalName() == null ? createElement(node.getNodeName())
                    : createElementNS(node.getNamespaceURI(), node.getNodeName());
            org.w3c.dom.NamedNodeMap attrs = node.getAttributes();
            // Attributes are copied even when deep is false, as DOM requires for imported
            // elements.
            for (int i = 0; i < attrs.getLength(); i++)
                e.setAttributeNode((Attr) importNode(attrs.item(i), true));
            copy = e;
            break;
        }
        case ATTRIBUTE_NODE: {
            AttributeNode a = node.getLocalName() == null ? createAttribute(node.getNodeName())
                    : createAttributeNS(node.getNamespaceURI(), node.getNodeName());
            a.setValue(node.getNodeValue());
            // Attributes and the leaf types return at once; only elements, entity references and
            // fragments reach the child copy below.
            return a;
        }
        case TEXT_NODE:
            return createTextNode(node.getNodeValue());
        case CDATA_SECTION_NODE:
            return createCDATASection(node.getNodeValue());
        case COMMENT_NODE:
            return createComment(node.getNodeValue());
        case PROCESSING_INSTRUCTION_NODE:
            return createProcessingInstruction(node.getNodeName(), node.getNodeValue());
        case ENTITY_REFERENCE_NODE:
            // An entity reference is copied by name only; its children are copied below only when
            // deep is true.
            copy = createEntityReference(node.getNodeName());
            break;
        case DOCUMENT_FRAGMENT_NODE:
            copy = createDocumentFragment();
            break;
        default:
            // Documents, document types, entities and notations from another implementation fall
            // here and cannot be imported.
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Cannot import a node of type " + node.getNodeType());
        }
        if (deep)
            for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
                copy.linkChild(importNode(c, true), null);
        return copy;
    }

    public DomNodeBase importNode(DomNodeBase node, boolean deep) {
        // This reads as document || (stored && !notation). Documents and stored library children
        // are refused, but notations, although stored nodes, may be imported.
        if (node.getNodeType() == DOCUMENT_NODE || node instanceof StoredNode && !(node instanceof XmlNotation))
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Cannot import a " + node.getNodeName());
        return node.copyInto(this, deep);
    }

    public DomNodeBase importChild(DomNodeBase node) {
        return importNode(node, true);
    }

    public XmlNode importNode(XmlNode node) {
        return importNode((DomNodeBase) node, true);
    }

    public DomNodeBase copyNode(DomNodeBase node, boolean deep, boolean preserveTypes) {
        return importNode(node, deep);
    }

    public DomNodeBase copyNode(DomNode node, boolean deep, boolean preserveTypes) {
        return importNode((DomNodeBase) node, deep);
    }

    public DomNodeBase copyNode(UpdatableNode node, boolean deep, boolean preserveTypes) {
        return importNode((DomNodeBase) node, deep);
    }

    public Node adoptNode(Node source) {
        // Only a node already in this document's storage can be adopted; any other node gets null,
        // which DOM uses to signal that adoption was not possible.
        if (!(source instanceof DomNodeBase) || !sameStorage((DomNodeBase) source))
            return null;
        DomNodeBase node = (DomNodeBase) source;
        // Adopting only detaches the node from its parent, since it already lives in this storage.
        if (node.getParent() != null)
            node.getParent().removeChild(node);
        return node;
    }

    /** Appends a node of this document; an element becomes the document element. */
    public void appendToDocument(UpdatableNode node) {
        appendChild((Node) node);
    }

    public void appendContent(DomNode node) {
        appendChild((Node) node);
    }

    public Node renameNode(Node n, String namespaceURI, String qualifiedName) {
        if (!(n instanceof NamedNodeBase) || !sameStorage((DomNodeBase) n))
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Only elements and attributes can be renamed");
        NamedNodeBase node = (NamedNodeBase) n;
        // checkModifiable runs first, before the name or flags are changed.
        node.checkModifiable();
        node.initName(this, namespaceURI, qualifiedName, false);
        node.setFlag(NamedNodeBase.LEVEL_ONE, false);
        return node;
    }

    /* ------------------------------------------------------------------
     *  Reading
     * ------------------------------------------------------------------ */

    public DocType getDoctype() {
        // Scans the children on each call and returns the first document type; allowsChild keeps
        // it to at most one.
        for (DomNodeBase c = getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof DocType)
                return (DocType) c;
        return null;
    }

    public ElementNode getDocumentElement() {
        // Scans the same way for the first element child, which allowsChild also keeps to one.
        for (DomNodeBase c = getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof ElementNode)
                return (ElementNode) c;
        return null;
    }

    public NodeList getElementsByTagName(String tagname) {
        // Both forms go through nodeList: the NS form passes the local name, the URI and true;
        // this form passes the tag name, no namespace and false.
        return nodeList(tagname, null, false);
    }

    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
        return nodeList(localName, namespaceURI, true);
    }

    public Element getElementById(String elementId) {
        // Every element is collected first, then each one's attribute chain is walked until an ID
        // attribute has the given value. The first match in collected order wins, the cost grows
        // with all elements and attributes, and a missing id gives null.
        List<Node> all = new ArrayList<Node>();
        collectElements(null, "*", false, all);
        for (Node n : all)
            for (AttributeNode a = ((ElementNode) n).getFirstAttribute(); a != null; a = a.getNextAttribute())
                if (a.isId() && a.getValue().equals(elementId))
                    return (Element) n;
        return null;
    }

    public DOMImplementation getImplementation() {
        return null;
    }

    /* ------------------------------------------------------------------
     *  Document properties
     * ------------------------------------------------------------------ */

    public String getInputEncoding() {
        return getString(ENCODING);
    }

    public void setInputEncoding(String encoding) {
        setString(ENCODING, encoding);
    }

    public String getXmlEncoding() {
        // The XML encoding is held in the field named URI, while the document URI below uses the
        // field named VALUE.
        return getString(URI);
    }

    public void setXmlEncoding(String encoding) {
        setString(URI, encoding);
    }

    public boolean getXmlStandalone() {
        // Bit 2 of CODE. For example, CODE 3 means version 1.1 and standalone, and CODE 2 means
        // version 1.0 and standalone.
        return (getNumber(CODE) & 2) != 0;
    }

    public void setXmlStandalone(boolean standalone) {
        long code = getNumber(CODE);
        // Only bit 2 changes; the version bit is kept.
        setNumber(CODE, standalone ? code | 2 : code & ~2);
    }

    public String getXmlVersion() {
        return (getNumber(CODE) & 1) != 0 ? "1.1" : "1.0";
    }

    public void setXmlVersion(String version) {
        // Only "1.0" and "1.1" are accepted, so null also throws. The version is one bit of CODE,
        // clear for 1.0 and set for 1.1, and the standalone bit is kept.
        if (!"1.0".equals(version) && !"1.1".equals(version))
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "XML version " + version);
        long code = getNumber(CODE);
        setNumber(CODE, "1.1".equals(version) ? code | 1 : code & ~1);
    }

    public boolean getStrictErrorChecking() {
        // Strict checking is reported as always on; the setter below has no effect.
        return true;
    }

    public void setStrictErrorChecking(boolean strict) {
    }

    public String getDocumentURI() {
        return getString(VALUE);
    }

    public void setDocumentURI(String documentURI) {
        setString(VALUE, documentURI);
    }

    @Override
    public String getBaseURI() {
        // The base URI is just the document URI, which may be null.
        return getDocumentURI();
    }

    /** The document URI, or (if useDocumentURI is false or there is none) the full path. */
    @Override
    public String getOwnerUri(boolean useDocumentURI) {
        // With useDocumentURI true and a document URI set, that URI is returned; with false, or
        // with no URI, getFullPath() is used instead.
        String uri = useDocumentURI ? getDocumentURI() : null;
        return uri != null ? uri : getFullPath();
    }

    public LibraryNode getParentLibrary() {
        return getOwnerLibrary();
    }

    public DomConfig getDomConfig() {
        if (domConfig == null)
            domConfig = new DomConfig();
        return domConfig;
    }

    /** The schema locations the document element gives (xsi:schemaLocation), or null. */
    public String getSchemaLocation() {
        ElementNode root = getDocumentElement();
        // Looks only at the document element's schemaLocation attribute in the XML Schema instance
        // namespace; no root or no such attribute gives null.
        AttributeNode a = root == null ? null : root.getAttributeNodeNS("http://www.w3.org/2001/XMLSchema-instance",
                "schemaLocation");
        return a == null ? null : a.getValue();
    }

    public void setErrorHandler(DOMErrorHandler handler) {
        // Stored as the "error-handler" parameter, from which normalizeDocument copies it into its
        // parser.
        getDomConfig().setParameter("error-handler", handler);
    }

    /**
     * Merges adjacent text nodes. With "validate" the document is then validated again, as its XML
     * and with the catalog of its library, by a parse into a temporary copy: errors go to the
     * "error-handler", and with "minetra-psvi" its elements get the validity and type their copies got.
     */
    public void normalizeDocument() {
        // Text nodes are merged whether or not validation follows.
        normalize();
        DomConfig config = getDomConfig();
        if (!config.getBoolean("validate"))
            return;
        // A temporary library holds the reparsed copy, so nothing is added to the document's own
        // library.
        LibraryNode temporary = LibraryNode.create(getSession(), null, null, true);
        // The owner library supplies the catalog when there is one; otherwise the temporary
        // library is used in its place.
        DomParser parser = new DomParser(temporary, getOwnerLibrary() != null ? getOwnerLibrary() : temporary);
        DOMStringList names = config.getParameterNames();
        // Every parameter of this document's configuration is copied to the parser, including
        // "error-handler" and "validate".
        for (int i = 0; i < names.getLength(); i++)
            parser.getDomConfig().setParameter(names.item(i), config.getParameter(names.item(i)));
        DOMInputImpl input = new DOMInputImpl();
        // The document is reparsed from toString(), with the document URI as system id so that
        // relative references resolve against it.
        input.setStringData(toString());
        input.setSystemId(getDocumentURI());
        DocumentNode copy;
        try {
            copy = parser.parse(input);
        } catch (LSException e) {
            return;
        }
        List<Node> elements = new ArrayList<Node>(), copies = new ArrayList<Node>();
        collectElements(null, "*", false, elements);
        copy.collectElements(null, "*", false, copies);
        // Elements are paired by position in document order, and only when both counts match. With
        // 5 elements each, element 0 takes the type of copy 0; with 5 against 4, none is updated.
        if (config.getBoolean("minetra-psvi") && elements.size() == copies.size())
            for (int i = 0; i < elements.size(); i++)
                ((ElementNode) elements.get(i)).setTypeInfo((ElementNode) copies.get(i));
    }

    /* ------------------------------------------------------------------
     *  Traversal
     * ------------------------------------------------------------------ */

    public TraversalNodeIterator createNodeIterator(Node root, int whatToShow, NodeFilter filter,
            boolean entityReferenceExpansion) {
        return new TraversalNodeIterator(traversalRoot(root), whatToShow, filter, entityReferenceExpansion);
    }

    public TraversalTreeWalker createTreeWalker(Node root, int whatToShow, NodeFilter filter,
            boolean entityReferenceExpansion) {
        return new TraversalTreeWalker(traversalRoot(root), whatToShow, filter, entityReferenceExpansion);
    }

    private static DomNodeBase traversalRoot(Node root) {
        // A null root is refused, and any root that is not a DomNodeBase fails the cast.
        if (root == null)
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "The root of a traversal cannot be null");
        return (DomNodeBase) root;
    }

    /* ------------------------------------------------------------------
     *  Library child
     * ------------------------------------------------------------------ */

    @Override
    public StoredNode importInto(LibraryNode targetLibrary) {
        // Importing into another library is a deep copy made by that library.
        return targetLibrary.importNode(this, true);
    }

    @Override
    public void serialize(Serializer serializer) throws IOException {
        serializer.writeTree(this);
    }

    @Override
    public void deserialize(Deserializer deserializer) throws IOException {
        // Reads back exactly the field order that Serializer.writeTree writes in serialize.
        DocumentContext.readTree(deserializer, this);
    }
}
