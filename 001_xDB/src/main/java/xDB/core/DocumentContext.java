/*
 * Turns XNI parse events into stored nodes of a new document created in the given library, and
 * reads library children back from a stream. startDocument creates the document and pushes it on a
 * stack of open nodes. Most later nodes are appended to the top of that stack, and elements and
 * entity references are pushed and popped around their contents. Character data is buffered until
 * another node or an end event needs it. A declared document type waits until the DTD is read or
 * the next node arrives. Each finished node is passed to the error collector with its queued
 * errors.
 */
package xDB.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import org.apache.xerces.impl.Constants;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.NamespaceContext;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XMLDocumentHandler;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XMLString;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLDocumentSource;
import org.apache.xerces.xs.ElementPSVI;
import org.apache.xerces.xs.ItemPSVI;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The end of the parser's pipeline: builds the parsed document as stored nodes of the library,
 * through the DOM methods of the document. It honours the parameters "namespaces",
 * "namespace-declarations", "entities", "cdata-sections", "comments" and
 * "element-content-whitespace", and hands each queued parse error to the user's error handler with
 * the node it concerns. The static methods read library children back from the serialized form
 * that Serializer writes, with the same node-building calls.
 */
public class DocumentContext implements XMLDocumentHandler {

    /**
     * Library the document is created in; only startDocument uses it.
     */
    private final LibraryNode library;
    /**
     * Source of the parameter values; each one is looked up again at every event that depends on
     * it.
     */
    private final DomConfig config;
    /**
     * Queue of parse errors. deliverErrors(node, false) is called after each element start, each
     * element end, the document type and the document end, so errors are reported against the node
     * built at that point.
     */
    private final XmlErrorCollector errors;

    /**
     * Kept only to answer getDocumentSource, as XMLDocumentHandler asks.
     */
    private XMLDocumentSource source;
    /**
     * Set by startDocument; startElement reads the encoding from it at the root element.
     */
    private XMLLocator locator;
    /**
     * Null until startDocument, which must therefore come before any event that builds a node.
     */
    private DocumentNode document;
    /** The open nodes: the document, elements and, with "entities", entity references. */
    private final Deque<Node> open = new ArrayDeque<Node>();
    /**
     * Pending character data not yet made into a node. It is emptied whenever flushText or
     * endCDATA builds a node from it.
     */
    private final StringBuilder text = new StringBuilder();
    /**
     * Set while a CDATA section that becomes its own node is open.
     */
    private boolean inCdata;
    /** Entity references per open entity: true where a reference node was opened for it. */
    private final Deque<Boolean> entities = new ArrayDeque<Boolean>();

    /**
     * Name of the declared root element, held together with the two ids below until the document
     * type node is built.
     */
    private String doctypeName;
    private String doctypePublicId;
    private String doctypeSystemId;

    /**
     * Volatile so that an abort() made on another thread is seen by the parsing thread at its next
     * check().
     */
    private volatile boolean aborted;

    public DocumentContext(LibraryNode library, DomConfig config, XmlErrorCollector errors) {
        this.library = library;
        this.config = config;
        this.errors = errors;
    }

    public DocumentNode getDocument() {
        return document;
    }

    /** The innermost node built so far, which a fatal error is reported on. */
    public Node getCurrentNode() {
        // ArrayDeque.peek gives null before any parse has started; after startDocument the
        // document stays at the bottom of the stack.
        return open.peek();
    }

    /** Stops the parse at the next event (LSParser.abort). */
    public void abort() {
        // Only sets the flag. The parse stops when the next comment, processing instruction, start
        // tag, entity start or character event calls check(); end events alone do not stop it.
        aborted = true;
    }

    public void startDocument(XMLLocator locator, String encoding, NamespaceContext namespaceContext,
            Augmentations augs) {
        this.locator = locator;
        // The document is created fresh for each parse and becomes the bottom of the open-node
        // stack, which is never popped.
        document = library.createDocument();
        // A first value from the start of the input; startElement replaces it with the locator's
        // encoding at the root element.
        document.setInputEncoding(encoding);
        // The document URI stays unset when the input has no expanded system id.
        if (locator.getExpandedSystemId() != null)
            document.setDocumentURI(locator.getExpandedSystemId());
        open.push(document);
    }

    public void xmlDecl(String version, String encoding, String standalone, Augmentations augs) {
        // setXmlVersion throws a DOMException for any version other than "1.0" and "1.1".
        document.setXmlVersion(version);
        document.setXmlEncoding(encoding);
        // Only the exact value "yes" sets standalone; "no" and a missing declaration (null) both
        // clear it.
        document.setXmlStandalone("yes".equals(standalone));
    }

    /** Whether the catalog may give the DTD (CatalogEntityResolver). */
    public boolean isCatalogEnabled() {
        return config.isCatalogEnabled();
    }

    /** The public id of the DTD the catalog gave, for the document type. */
    public void setPublicId(String publicId) {
        // Replaces the public id that appendDoctype will pass to createDocType, when this call
        // comes before the document type is appended.
        doctypePublicId = publicId;
    }

    public void doctypeDecl(String rootElement, String publicId, String systemId, Augmentations augs) {
        // Only records the declaration. The node is built later by appendDoctype, once the DTD's
        // notations and entities are known, or by flushDoctype when the next node arrives.
        doctypeName = rootElement;
        doctypePublicId = publicId;
        doctypeSystemId = systemId;
    }

    /**
     * Appends the document type node, once the DTD is read (DtdHandler.endDTD), or before the next
     * node when no DTD was read.
     */
    void appendDoctype(String internalSubset, List<DtdHandler.Declaration> entityDecls,
            List<DtdHandler.Declaration> notationDecls) {
        // internalSubset and both lists are null and empty when flushDoctype calls this without a
        // DTD having been read.
        DocType doctype = document.createDocType(doctypeName, doctypePublicId, doctypeSystemId, internalSubset);
        // Cleared at once, so flushDoctype, which tests this field, never appends a second
        // document type.
        doctypeName = null;
        for (DtdHandler.Declaration decl : notationDecls)
            doctype.addNotation(XmlNotation.createNotation(document, decl.name, decl.publicId, decl.systemId));
        for (DtdHandler.Declaration decl : entityDecls) {
            Entity entity = Entity.create(document, decl.name, decl.publicId, decl.systemId, decl.notation);
            // As the catalog does for its entities: a plain text value becomes the entity's child.
            if (decl.value != null && decl.value.indexOf('<') < 0 && decl.value.indexOf('&') < 0) {
                // For example, a value of "hello" gets a text child, while "a<b/>" or "x&amp;y"
                // get no child at all.
                TextNode value = document.createTextNode(decl.value);
                entity.addChild(value);
                // Read-only is set only after the child is added: the child first, then the entity
                // below.
                value.setReadOnly(true);
            }
            entity.setReadOnly(true);
            doctype.addEntity(entity);
        }
        // Appended to the document directly rather than through append(), so the document type
        // always sits at document level.
        document.appendChild(doctype);
        // Errors queued while the DTD was read are reported against the new document type node.
        errors.deliverErrors(doctype, false);
    }

    public void comment(XMLString text, Augmentations augs) {
        // check() comes first, so an aborted parse throws even when comments are dropped.
        check();
        // When comments are off nothing is flushed, so the text on both sides joins: "a<!--x-->b"
        // gives the single text node "ab".
        if (config.getBoolean("comments")) {
            flushText();
            // Any node after a pending declaration forces the document type out first, so it keeps
            // its place before this node.
            flushDoctype();
            append(document.createComment(text.toString()));
        }
    }

    public void processingInstruction(String target, XMLString data, Augmentations augs) {
        // Processing instructions are always kept; no parameter controls them here.
        check();
        flushText();
        flushDoctype();
        append(document.createProcessingInstruction(target, data.toString()));
    }

    public void startElement(QName name, XMLAttributes attributes, Augmentations augs) {
        check();
        flushText();
        flushDoctype();
        // A stack holding only the document means this element is the root, and only then is the
        // encoding read again.
        if (open.size() == 1) {
            // by the root element the reader has switched to the declared encoding
            document.setInputEncoding(locator.getEncoding());
        }
        boolean namespaces = config.getBoolean("namespaces");
        boolean declarations = config.getBoolean("namespace-declarations");
        // Without "namespaces" the raw qualified name is used and no namespace is recorded, so
        // "p:a" becomes an element literally named "p:a".
        Element element = namespaces ? document.createElementNS(name.uri, name.rawname)
                : document.createElement(name.rawname);
        // Attributes are set in the parser's order. Each ID flag is set right after its attribute
        // exists, because DOM's setIdAttribute needs the attribute to be present.
        for (int i = 0; i < attributes.getLength(); i++) {
            String uri = attributes.getURI(i);
            String qname = attributes.getQName(i);
            if (!namespaces) {
                element.setAttribute(qname, attributes.getValue(i));
                if ("ID".equals(attributes.getType(i)))
                    element.setIdAttribute(qname, true);
                continue;
            }
            // Without "namespace-declarations", attributes in the xmlns namespace, such as
            // xmlns="…" or xmlns:p="…", are dropped. The element's own namespace is already set
            // from name.uri.
            if (!declarations && "http://www.w3.org/2000/xmlns/".equals(uri))
                continue;
            element.setAttributeNS(uri, qname, attributes.getValue(i));
            // Schema type information comes from the attribute's augmentations and is stored only
            // under "minetra-psvi". The node is found again by namespace and local name.
            ItemPSVI psvi = (ItemPSVI) attributes.getAugmentations(i).getItem(Constants.ATTRIBUTE_PSVI);
            if (psvi != null && config.getBoolean("minetra-psvi"))
                ((NamedNodeBase) element.getAttributeNodeNS(uri, attributes.getLocalName(i))).setTypeInfo(psvi);
            if ("ID".equals(attributes.getType(i)))
                element.setIdAttributeNS(uri, attributes.getLocalName(i), true);
        }
        // Appended to the current parent before it is pushed, so its children attach to it and not
        // to its parent.
        append(element);
        open.push(element);
        // Errors queued up to the start tag are reported against this element.
        errors.deliverErrors(element, false);
    }

    public void emptyElement(QName name, XMLAttributes attributes, Augmentations augs) {
        // An empty tag such as <a/> arrives as one event and is built exactly as <a></a>.
        startElement(name, attributes, augs);
        endElement(name, augs);
    }

    public void endElement(QName name, Augmentations augs) {
        // Text before the end tag is flushed first, so it lands inside the element being closed.
        flushText();
        // Entity references opened inside the element have been popped by endGeneralEntity, so the
        // top of the stack is this element.
        Node element = open.pop();
        // The element's PSVI is read at its end, where its validity and type are known for the
        // complete content.
        ElementPSVI psvi = augs == null ? null : (ElementPSVI) augs.getItem(Constants.ELEMENT_PSVI);
        if (psvi != null && config.getBoolean("minetra-psvi"))
            ((NamedNodeBase) element).setTypeInfo(psvi);
        // Errors for the element's content and end tag are reported against the element itself.
        errors.deliverErrors(element, false);
    }

    /**
     * An entity reference in content. With "entities" its expansion goes into an entity reference
     * node; without, in place of the reference. A reference to an entity that was not read (not
     * declared, or external and not loaded) always stays as an empty reference node.
     */
    public void startGeneralEntity(String name, XMLResourceIdentifier identifier, String encoding,
            Augmentations augs) {
        check();
        // A skipped entity is one the parser did not read. It keeps a reference node even without
        // "entities", which leaves an empty reference in place of the unread text.
        boolean skipped = augs != null && Boolean.TRUE.equals(augs.getItem(Constants.ENTITY_SKIPPED));
        if (config.getBoolean("entities") || skipped) {
            // Pending text before the reference belongs to the current parent, so it is flushed
            // before the reference is opened.
            flushText();
            Node reference = document.createEntityReference(name);
            append(reference);
            open.push(reference);
            // One flag for each entity start tells endGeneralEntity whether it has a node to pop.
            entities.push(Boolean.TRUE);
        } else {
            // Expanded in place: the entity's text joins the surrounding buffer, so "a&e;b" with e
            // defined as "x" yields one text node "axb".
            entities.push(Boolean.FALSE);
        }
    }

    /**
     * The text declaration of an external entity is not recorded.
     */
    public void textDecl(String version, String encoding, Augmentations augs) {
    }

    public void endGeneralEntity(String name, Augmentations augs) {
        // Entity starts and ends nest, so the flag popped here is the one pushed by the matching
        // startGeneralEntity.
        if (entities.pop()) {
            // Text from the end of the expansion goes into the reference before it is closed.
            flushText();
            EntityRef reference = (EntityRef) open.pop();
            // Made read-only only after its whole expansion has been appended into it.
            reference.setReadOnly(true);
        }
    }

    public void characters(XMLString chars, Augmentations augs) {
        check();
        // Only buffered, without building a node; inside a CDATA section the same buffer gathers
        // the section's text.
        text.append(chars.ch, chars.offset, chars.length);
    }

    public void ignorableWhitespace(XMLString chars, Augmentations augs) {
        // Whitespace that the parser reports as ignorable (element-only content per the DTD) is
        // dropped entirely unless "element-content-whitespace" is on.
        if (config.getBoolean("element-content-whitespace"))
            characters(chars, augs);
    }

    public void startCDATA(Augmentations augs) {
        // Without "cdata-sections" the section's text just stays in the buffer: "a<![CDATA[b]]>c"
        // gives one text node "abc". With it, the result is a text "a", a CDATA section "b" and a
        // text "c".
        if (config.getBoolean("cdata-sections")) {
            flushText();
            inCdata = true;
        }
    }

    public void endCDATA(Augmentations augs) {
        // Tests the flag that startCDATA set, so only a section that startCDATA opened is built
        // here.
        if (inCdata) {
            // The buffer holds exactly the section's text, because startCDATA flushed the earlier
            // text and flushText skips while inCdata is set.
            append(document.createCDATASection(text.toString()));
            text.setLength(0);
            inCdata = false;
        }
    }

    public void endDocument(Augmentations augs) {
        // Any text left over is flushed, and errors still queued go to the document node.
        flushText();
        errors.deliverErrors(document, false);
    }

    public void setDocumentSource(XMLDocumentSource source) {
        this.source = source;
    }

    public XMLDocumentSource getDocumentSource() {
        return source;
    }

    /** Adjacent character events make one text node. */
    private void flushText() {
        // Nothing is flushed inside a CDATA section, so its text reaches endCDATA. An empty buffer
        // builds no node.
        if (text.length() > 0 && !inCdata) {
            append(document.createTextNode(text.toString()));
            text.setLength(0);
        }
    }

    private void flushDoctype() {
        // A pending document type here means no DTD was read. It is appended with no internal
        // subset, entities or notations.
        if (doctypeName != null)
            appendDoctype(null, Collections.<DtdHandler.Declaration>emptyList(),
                    Collections.<DtdHandler.Declaration>emptyList());
    }

    private void append(Node child) {
        // Nodes go to the innermost open element or entity reference, or to the document at top
        // level.
        open.peek().appendChild(child);
    }

    private void check() {
        // The XNIException raised here unwinds through the parser and ends the parse.
        if (aborted)
            throw new XNIException("The parse was aborted");
    }

    /* ------------------------------------------------------------------
     *  Reading the serialized form (see Serializer)
     * ------------------------------------------------------------------ */

    /**
     * Reads a library child written by Serializer.serialize into the library: the child is
     * created for the library but not appended. Implements MinetraLibraryIf.deserialize.
     */
    public static StoredNode deserialize(LibraryNode library, InputStream in) throws IOException {
        Deserializer deserializer = new Deserializer(in, library.getSession().getDatabase(), new DeserializeOptions());
        // The stream starts with a format version, which the deserializer keeps for the reads that
        // follow.
        deserializer.setVersion(deserializer.readInt());
        deserializer.pushLibrary(library);
        // The child is created for this library but left unattached; the caller decides where it
        // goes.
        StoredNode child = readChild(deserializer, library);
        deserializer.popLibrary();
        deserializer.close();
        return child;
    }

    /**
     * Replaces the children and metadata of the root library with those of the library in the
     * stream (MinetraDatabaseIf.deserializeRootLibrary).
     */
    public static void deserializeRoot(LibraryNode root, InputStream in) throws IOException {
        Deserializer deserializer = new Deserializer(in, root.getSession().getDatabase(), new DeserializeOptions());
        deserializer.setVersion(deserializer.readInt());
        // The first int after the version must be 201, the code readChild builds a library from;
        // anything else throws here.
        if (deserializer.readInt() != 201)
            throw new IOException("The stream does not hold a library");
        deserializer.readString(); // the root keeps its own name
        // The root is emptied only after the header checks out, so a stream of the wrong kind
        // leaves it untouched.
        while (root.getFirstChild() != null)
            root.removeChild(root.getFirstChild());
        // Old metadata is cleared before reading, so keys missing from the stream do not survive.
        root.getMetadata().clear();
        readMetadata(deserializer, root);
        // Unlike readChild, the root itself, not a parent, is pushed while its content is read.
        deserializer.pushLibrary(root);
        root.deserialize(deserializer);
        deserializer.popLibrary();
        deserializer.close();
    }

    /**
     * Reads one child: its node type, name and metadata, then the contents, which the new child
     * reads itself (its deserialize method).
     */
    public static StoredNode readChild(Deserializer deserializer, LibraryNode parent) throws IOException {
        // Layout of each child: an int type code, the name, the metadata, then the child's own
        // content.
        int type = deserializer.readInt();
        String name = deserializer.readString();
        StoredNode child;
        switch (type) {
            // 201 builds a library, which createLibrary names. Node.DOCUMENT_NODE builds a
            // document and 203 a blob, and those two are named after they are created.
            case 201:
                child = (StoredNode) parent.createLibrary(name);
                break;
            case Node.DOCUMENT_NODE:
                child = parent.createDocument();
                child.setName(name);
                break;
            case 203:
                child = (StoredNode) parent.createBlob();
                child.setName(name);
                break;
            // Any other code throws and leaves the rest of the stream unread.
            default:
                throw new IOException("Unknown library child type " + type);
        }
        // Metadata is read before the content, matching its place in the stream.
        readMetadata(deserializer, child);
        // The parent is pushed while the child reads itself and popped after, so the stack of
        // libraries is the same before and after the call.
        deserializer.pushLibrary(parent);
        child.deserialize(deserializer);
        deserializer.popLibrary();
        return child;
    }

    private static void readMetadata(Deserializer deserializer, StoredNode child) throws IOException {
        // A count, then that many key and value strings; a count of zero or less reads nothing.
        for (int n = deserializer.readInt(); n > 0; n--) {
            String key = deserializer.readString();
            child.getMetadata().put(key, deserializer.readString());
        }
    }

    /**
     * The children of a library (LibraryNode.deserialize), each appended in turn.
     */
    public static void readChildren(Deserializer deserializer, LibraryNode library) throws IOException {
        // A count of children follows. Each is read by readChild and appended, so they keep their
        // written order.
        for (int n = deserializer.readInt(); n > 0; n--)
            library.appendChild(readChild(deserializer, library));
    }

    /**
     * The properties and content of a document (DocumentNode.deserialize), as Serializer.writeTree
     * writes them.
     */
    public static void readTree(Deserializer deserializer, DocumentNode document) throws IOException {
        // The five properties must be read in the order Serializer.writeTree writes them; a
        // mismatch shifts every later read.
        document.setInputEncoding(deserializer.readString());
        document.setXmlEncoding(deserializer.readString());
        document.setXmlVersion(deserializer.readString());
        document.setXmlStandalone(deserializer.readBoolean());
        document.setDocumentURI(deserializer.readString());
        readChildNodes(deserializer, document, document);
    }

    private static void readChildNodes(Deserializer deserializer, DocumentNode document, Node parent)
            throws IOException {
        // Children are a run of type bytes, each followed by that node's data and ended by a 0
        // byte. 0 is not a DOM node type, so it cannot clash.
        for (int type = deserializer.readByte(); type != 0; type = deserializer.readByte())
            parent.appendChild(readNode(deserializer, document, type));
    }

    private static Node readNode(Deserializer deserializer, DocumentNode document, int type) throws IOException {
        switch (type) {
            case Node.ELEMENT_NODE: {
                // The name is read into a local first because it comes before the namespace URI in
                // the stream, while createElementNS takes the URI first.
                boolean namespaces = deserializer.readBoolean();
                String name = deserializer.readString();
                Element element = namespaces ? document.createElementNS(deserializer.readString(), name)
                        : document.createElement(name);
                // Each attribute carries a namespace flag, its name, a URI if flagged, its value
                // and an ID flag.
                for (int n = deserializer.readInt(); n > 0; n--) {
                    boolean attributeNamespaces = deserializer.readBoolean();
                    String attributeName = deserializer.readString();
                    String uri = attributeNamespaces ? deserializer.readString() : null;
                    String value = deserializer.readString();
                    boolean id = deserializer.readBoolean();
                    if (attributeNamespaces) {
                        element.setAttributeNS(uri, attributeName, value);
                        if (id)
                            element.setIdAttributeNS(uri, attributeName.substring(attributeName.indexOf(':') + 1),
                                    true);
                    } else {
                        element.setAttribute(attributeName, value);
                        if (id)
                            element.setIdAttribute(attributeName, true);
                    }
                }
                // Children are read after all attributes, as the same 0-terminated run that the
                // document uses.
                readChildNodes(deserializer, document, element);
                return element;
            }
            case Node.TEXT_NODE:
                return document.createTextNode(deserializer.readString());
            case Node.CDATA_SECTION_NODE:
                return document.createCDATASection(deserializer.readString());
            case Node.COMMENT_NODE:
                return document.createComment(deserializer.readString());
            case Node.PROCESSING_INSTRUCTION_NODE: {
                String target = deserializer.readString();
                return document.createProcessingInstruction(target, deserializer.readString());
            }
            case Node.ENTITY_REFERENCE_NODE: {
                EntityRef reference = (EntityRef) document.createEntityReference(deserializer.readString());
                // The reference's expansion is read as its children, and only then is it made
                // read-only, as during parsing.
                readChildNodes(deserializer, document, reference);
                reference.setReadOnly(true);
                return reference;
            }
            // A document type holds its name, public id, system id and internal subset, then a
            // counted list of notations and a counted list of entities.
            case Node.DOCUMENT_TYPE_NODE: {
                String name = deserializer.readString();
                String publicId = deserializer.readString();
                String systemId = deserializer.readString();
                DocType doctype = document.createDocType(name, publicId, systemId, deserializer.readString());
                for (int n = deserializer.readInt(); n > 0; n--) {
                    String notationName = deserializer.readString();
                    String notationPublicId = deserializer.readString();
                    // Notations are added before entities, in the same order appendDoctype uses.
                    doctype.addNotation(XmlNotation.createNotation(document, notationName, notationPublicId,
                            deserializer.readString()));
                }
                for (int n = deserializer.readInt(); n > 0; n--) {
                    String entityName = deserializer.readString();
                    String entityPublicId = deserializer.readString();
                    String entitySystemId = deserializer.readString();
                    Entity entity = Entity.create(document, entityName, entityPublicId, entitySystemId,
                            deserializer.readString());
                    // Each entity's value nodes follow as a 0-terminated run. They are made
                    // read-only recursively after being added, and then the entity itself is made
                    // read-only.
                    for (int type2 = deserializer.readByte(); type2 != 0; type2 = deserializer.readByte()) {
                        DomNodeBase child = (DomNodeBase) readNode(deserializer, document, type2);
                        entity.addChild(child);
                        child.setReadOnlyRecursive(true);
                    }
                    entity.setReadOnly(true);
                    doctype.addEntity(entity);
                }
                return doctype;
            }
            default:
                // An unknown code throws, since the format carries no lengths by which a node
                // could be skipped.
                throw new IOException("Unknown node type " + type);
        }
    }
}
