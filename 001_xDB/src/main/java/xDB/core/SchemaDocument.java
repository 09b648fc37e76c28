package xDB.core;

import com.minetra.dom.interfaces.MinetraSchemaDocIf;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.as.ASModel;

/** This class is the Kernel object for schema documents.  It
 * implements the {@link MinetraSchemaDocIf} interface of the API. */
public final class SchemaDocument
    extends SchemaBase
    implements MinetraSchemaDocIf
{
    // Cache for parsed content.
    private static final WeakCache<Map<SchemaDocument, SchemaCache>> sessionCache =
        new WeakCache<Map<SchemaDocument, SchemaCache>>();

    /**
     * @param page Page which contains the referenced node.
     * @param slot The index of the back pointer in given page.
     */
    public SchemaDocument(Page page, int slot)
    {
        super(page, slot);
        /* Intentionally left empty. */
    }

    /** Gets the content type of this schema doc (dtd, XML Schema or RelaxNG).
     * @return <code>http://www.w3.org/TR/REC-xml</code>,
     * <code>http://www.w3.org/2001/XMLSchema</code>
     * or <code>http://relaxng.org/ns/structure/1.0</code>
     * @minetra-internal
     */
    public String getSchemaType() {
        // Content types 1, 2 and 3 map to the DTD, XML Schema and RelaxNG URIs below. Any other
        // stored value throws instead of returning null.
        int contentType = getContentType();
        switch (contentType) {
            case 1: return "http://www.w3.org/TR/REC-xml";
            case 2: return "http://www.w3.org/2001/XMLSchema";
            case 3: return "http://relaxng.org/ns/structure/1.0";
        }
        throw new MinetraException(2, "Unknown content type " + contentType);
    }

    /** Tells if this schema doc is a dtd or not
     * @return <code>true</code> if this schema doc is a dtd, false otherwise
     * @minetra-internal
     */
    public boolean isDtd() {
        int contentType = getContentType();
        return contentType == 1;
    }

    /**
     * Gets the target namespace for the schema doc, read from the
     * <code>targetNamespace</code> attribute of the document element.
     * @return the target namespace or <code>null</code> if there is none
     */
    public String getTargetNamespace() {
        Element elem = getDocumentElement();
        if (elem != null) {
            String value = elem.getAttributeNS(null, "targetNamespace");
            // DOM returns "" for a missing attribute, so an absent and an empty targetNamespace
            // both come back as null.
            return  value.equals("") ? null : value;
        }
        return null;
    }

    /** Creates a schema document for the internal subset of a document.
     * @param associatedDocument the document that will be the owner of the DTD
     * @return the new schema document
     */
    public static SchemaDocument createForDocument(DocumentNode associatedDocument) {
        // Subset is temporary if the document is.
        boolean temporary = (associatedDocument.getOptions() & 8) != 0;

        // Content type 1 makes this a DTD (see getSchemaType). The temporary flag is passed on so
        // the subset lives as long as its document.
        SchemaDocument internalSubset =
            createInSegment(
                associatedDocument.getSegment(), 0L,
                temporary, 1,
                1);
        // Setting the subset flag makes isExternal() return true for this doc. That flag decides
        // the caching path in toDtdString, getSchemaCache and getCachePool.
        internalSubset.setSubsetFlag(true);
        // Attach only after the subset flag is set, so library registration sees the final state.
        internalSubset.attachToDocument(associatedDocument);
        return internalSubset;
    }

    /** creates a new schema document
     * @param segment the segment in which the DTD is created.
     * @param id the pageslot number of the doc.
     * @param temporaryDoc <code>true</code> means the document is created as a temporary document.
     * @param options extra creation options.
     * @param contentType  a number describing the schema type.
     * @return a new schema document
     */
    public static SchemaDocument createInSegment(
        final Segment segment, long id, boolean temporaryDoc, int options, int contentType)
    {
        // Bit 8 in options is the same temporary bit that createForDocument reads from the owning
        // document's options.
        if (temporaryDoc) {
            options |= 8;
        }
        SchemaDocument doc =
            createSchemaDocument(
                segment, temporaryDoc, 2, 11, id, options,
                contentType, true);

        // A newly created doc is marked pending in DtdCache, as readObject does for a loaded one.
        DtdCache.markPending(doc);

        return doc;
    }

    /* Attaches this schema document to the library of the associated document.
     * Without an owner library, the associated document's parent library is used.
     */
    private void attachToDocument(DocumentNode associatedDocument) {
        // First add to default library.
        LibraryNode documentLib = associatedDocument.getOwnerLibrary();
        // The parent library is set before addToLibrary. A null owner library leaves it null,
        // which the fallback below then replaces.
        setParentLibrary(documentLib);
        addToLibrary(documentLib, false);

        // With no owner library, nothing was added to a library. The doc still gets the document's
        // parent library as its parent.
        if (documentLib == null) {
            assert getParentLibrary() == null;
            setParentLibrary(associatedDocument.getParentLibrary());
        }
    }

    /**
     * Temporary or permanent DTD, see {@link #isExternal}.
     * @return the publicId derived from the name of this schema doc.
     */
    public String getPublicId() {
        // getSchemaId reads the same stored name, so public id and schema id are one value in two
        // views.
        return CatalogRegistry.fromStoredName(getName());
    }

    /** Sets the publicId.  For schema docs which are not external,
     * the cache pool is cleared as well.
     * @param publicId the new publicId.
     * @minetra-internal
     */
    public void setPublicId(String publicId) {
        // The name is kept in CatalogRegistry's stored form. getPublicId converts it back.
        publicId = CatalogRegistry.toStoredName(publicId);
        setName(publicId);
        // Non-external docs cache their DTD string and schema cache in the catalog's pool, so a
        // rename drops the whole pool. External docs use the per-session cache instead.
        if (!isExternal()) {
            getCachePool().clear();
        }
    }

    /**
     * @see #getPublicId
     * @return the schema id derived from the name of this schema doc.
     */
    public String getSchemaId() {
        return CatalogRegistry.fromStoredName(getName());
    }

    public void setSchemaId(String publicId) {
        // Same stored form as setPublicId, but the cache pool is left as it is.
        publicId = CatalogRegistry.toStoredName(publicId);
        setName(publicId);
    }

    /** This returns the systemId of the DTD.
     * @return systemId the stored systemId
     * @minetra-internal
     */
    public String getSystemId() {
        return getStoredSystemId();
    }

    /** this sets the systemId for the DTD.
     * @minetra-internal
     * @param systemId the new systemId.
     */
    public void setSystemId(String systemId) {
        setStoredSystemId(systemId);
    }

    /** Gets the last path segment of the systemId.
     * @minetra-internal
     */
    public String getSystemIdFileName() {
        // Take the part after the last '/' or '\'.
        String systemId = getSystemId();
        if (systemId != null) {
            // Tokens split on both '/' and '\', and the last one wins. For "dtds\\sub/book.dtd"
            // the result is "book.dtd", and a trailing separator is skipped ("a/b/" gives "b"). A
            // systemId made only of separators yields no tokens and is returned unchanged.
            StringTokenizer systemIdParts = new StringTokenizer(systemId, "/\\");
            while (systemIdParts.hasMoreTokens())
                systemId = systemIdParts.nextToken();
        }
        return systemId;
    }

    /** resolves the publicId through the catalog if it is not set and
     * this schema doc is not external.
     * @minetra-internal.
     * @return the publicId, or <code>null</code> if it could not be resolved.
     */
    public String resolvePublicId() {
        // The catalog is asked only when no public id is stored. The result is read back from the
        // name, so resolution has to set it on this doc.
        if (getPublicId() == null && !isExternal()) {
            CatalogRegistry catalog = getCatalog();
            catalog.resolvePublicId(this);
        }
        return getPublicId();
    }

    /**
     * Removes this schema doc.  For external schema docs, the cached parse
     * is dropped and the linked doctype is detached.
     */
    @Override
    public void release() {
        // For external docs the session cache entry and the doctype link go first. After that come
        // DtdCache.forget and the base release, in that order.
        if (isExternal()) {
            removeFromCache();
            DocType linkedDoctype = getLinkedDoctype();
            if (linkedDoctype != null) {
                linkedDoctype.detach();
                // The link is cleared after detaching, so getDoctype and getExternalSubset return
                // null afterwards.
                linkDoctype((DocType)null);
            }
        }

        DtdCache.forget(this);
        super.release();
    }

    public boolean isExternal() {
        // Returns the subset flag that createForDocument sets.
        return getSubsetFlag();
    }

    public void setDoctype(DocType docType) { linkDoctype(docType); }

    public DocType getDoctype() { return getLinkedDoctype(); }

    /**
     * Gets the external subset of the linked doctype, or
     * <code>null</code> if there is no linked doctype.
     * @return this schema doc's external subset.
     */
    public SchemaDocument getExternalSubset() {
        DocType doctype = getLinkedDoctype();
        if (doctype != null)
            return doctype.getExternalSchemaDocument();
        else
            return null;
    }

    /** Checks wether this is an empty DTD (either internal or external).<br>
     * @return <code>true</code> if no declarations exist,
     *         <code>false</code> if one or more declarations exist.
     */
    public boolean isEmpty() {
        Element root = getDocumentElement();
        // A doc without a document element, or with one that has no child node of any kind, counts
        // as empty.
        if (root==null)   return true;
        Node firstElement = root.getFirstChild();
        if (firstElement==null)  return true;
        return false;
    }

   /**
    * returns the declaration elements of this schema doc, followed by those of
    * the external subset unless only the internal subset is requested.
    * @return An iterator which you can use to visit all these objects.
    */
    public Iterator<ElementNode> getDeclarations(boolean internalSubsetOnly) {
        List<ElementNode> result = new ArrayList<ElementNode>();
        // Declarations come in document order. Those of this doc come first, then, if reachable,
        // those of the external subset of the linked doctype.
        collectDeclarations(this, result, internalSubsetOnly);
        return result.iterator();
    }

    private void collectDeclarations(
        SchemaDocument doc, List<ElementNode> result, boolean internalSubsetOnly)
    {
        // The document element must exist here; unlike isEmpty, this loop does not check for its
        // absence.
        for (ElementNode declaration = (ElementNode)doc.getDocumentElement().getFirstChildNode(); declaration != null;
             declaration = (ElementNode)declaration.getNextSiblingNode())
        {
            result.add(declaration);
        }
        // Recursion goes on only while the visited doc is flagged external and has a linked
        // doctype with an external subset.
        if (doc.isExternal() && !internalSubsetOnly) {
            SchemaDocument externalDoc = doc.getExternalSubset();
            if (externalDoc != null)
                collectDeclarations(externalDoc, result, internalSubsetOnly);
        }
    }

    private Iterator<ElementNode> getDeclarationsNamed(String eltName, boolean internalSubsetOnly) {
        List<ElementNode> result = new ArrayList<ElementNode>();

        Iterator<ElementNode> declIterator = getDeclarations(internalSubsetOnly);
        while (declIterator.hasNext()) {
            ElementNode declElement = declIterator.next();
            // Tags are compared exactly, prefix included ("ext:entity", not "entity").
            if (declElement.getTagName().equals(eltName))
                result.add(declElement);
        }
        return result.iterator();
    }

    public ASModel asASModel(boolean internalSubsetOnly)
    {
        Element root = getDocumentElement();
        return new SchemaModelView(root, this, internalSubsetOnly);
    }

    /**
     * @param notationList the list where to insert the Notation objects
     * @param ownerDocument is the DocumentNode object which is needed
     * to construct the notation objects.
     */
    public void readNotations(List<XmlNotation> notationList, DocumentNode ownerDocument)
    {
        // The search includes the external subset. Absent public or system attributes become null
        // rather than "".
        Iterator<ElementNode> notationElts = getDeclarationsNamed("notation", false);

        while (notationElts.hasNext()) {
            ElementNode notationElt = notationElts.next();
            String name = notationElt.getAttribute("name");

            String publicId;
            if (notationElt.hasAttribute("public"))
                publicId = notationElt.getAttribute("public");
            else
                publicId = null;

            String systemId;
            if (notationElt.hasAttribute("system"))
                systemId = notationElt.getAttribute("system");
            else
                systemId = null;

            XmlNotation notation = XmlNotation.createNotation(ownerDocument, name, publicId, systemId);
            // Notations are made read-only before they are handed to the caller's list.
            notation.setReadOnly(true);
            notationList.add(notation);
        }
    }

    public void readEntities(List<Entity> entityList, DocumentNode ownerDocument)
    {
        List<String> processedEntNames = new ArrayList<String>();

        // Declarations come in the order of getDeclarations(false), so this doc's entities are
        // read before those of the external subset.
        Iterator<ElementNode> entityElts = getDeclarationsNamed("ext:entity", false);

        while (entityElts.hasNext()) {
         boolean childIsNotation = false;
            ElementNode entityElt = entityElts.next();
            String name = entityElt.getAttribute("ext:name");
            String publicId = entityElt.getAttribute("ext:public");
            String systemId = entityElt.getAttribute("ext:system");
            String value = entityElt.getAttribute("ext:value");
            String notation = null;
            // A first child that is an ext:notation element marks an unparsed entity. Its ref
            // becomes the notation name, and its child nodes are not copied.
            DomNodeBase firstChild = entityElt.getFirstChildNode();
            if (firstChild != null &&
                firstChild.getNodeType() == Node.ELEMENT_NODE)
            {
                ElementNode possibleNotation = (ElementNode)firstChild;
                if (possibleNotation.getTagName().equals("ext:notation")) {
                    notation = possibleNotation.getAttribute("ref");
                    childIsNotation = true;
                }
            }

            // DOM gives "" for missing attributes; public and system ids are stored as null
            // instead.
            if (publicId.equals("")) publicId = null;
            if (systemId.equals("")) systemId = null;

            // Only the first declaration of an entity name is added.
            if (!processedEntNames.contains(name)) {
                processedEntNames.add(name);
                Entity entity = Entity.create(
                    ownerDocument, name, publicId, systemId, notation);
                // Child nodes take precedence over ext:value. When the first child is a notation,
                // ext:value is used if present.
                if (entityElt.hasChildNodes() && !childIsNotation) {
                    DomNodeBase entityChild = firstChild;
                    while (entityChild != null) {
                        // Children are imported into ownerDocument before they are added, then
                        // made read-only with their whole subtree.
                        DomNodeBase importedEntityChild = ownerDocument.importChild(entityChild);
                        entity.addChild(importedEntityChild);
                        importedEntityChild.setReadOnlyRecursive(true);
                        entityChild = entityChild.getNextSiblingNode();
                    }
                }
                else if (entityElt.hasAttribute("ext:value")) {
                    TextNode valueNode = ownerDocument.createTextNode(value);
                    entity.addChild(valueNode);
                    valueNode.setReadOnly(true);
                }
                // The entity itself is made read-only only after all children are added.
                entity.setReadOnly(true);
                entityList.add(entity);
            }
        }
    }

    /**
     * Gets the value of the system, public or value attribute of an entity in the dtd.
     * @param entityName The name of the parsed entity who's attribute is requested.
     * @param attributeName "ext:system", "ext:public" or "ext:value"
     * @return The value of the attribute or null if the parsed entity or the attribute does not exist.
     */
    public String getEntityAttribute(String entityName, String attributeName)
    {
        Iterator<ElementNode> entityElts = getDeclarationsNamed("ext:entity", false);
        while (entityElts.hasNext()) {
            ElementNode entityElt = entityElts.next();
            String name = entityElt.getAttribute("ext:name");
            // The first declaration with a matching name decides the result. An empty attribute
            // value also returns null.
            if (entityName.equals(name)) {
                String expandedSystemId = entityElt.getAttribute(attributeName);
                return expandedSystemId.length() == 0 ? null : expandedSystemId;
            }
        }
        return null;
    }

    public String serializeToString() {
        if (isDtd())
            return toDtdString();
        return toString();
    }

    public boolean representsXMLSchema() {
        // True for every non-DTD type, so RelaxNG (content type 3) counts here as well.
        return !isDtd();
    }

    /**
     * Gets the entire dtd of this document as a string.  For schema docs
     * which are not external, the string is cached in the cache pool.
     * @return a string containing the dtd as a string.
     * @minetra-internal
     */
    public String toDtdString() {
        String result;
        // External docs always go to DtdCache directly. Others keep the string in the catalog's
        // pool until setPublicId clears it.
        if (isExternal())
            result = DtdCache.getDtd(this);
        else {
            CachePool pool = getCachePool();
            result = pool.getDtdString(this);
            if (result == null) {
                result = DtdCache.getDtd(this);
                pool.putDtdString(this, result);
            }
        }
        return result;
    }

    /**
     * Gets the schema cache structure.
     * @return a SchemaCache object which contains the cached info of this SchemaDoc
     * @minetra-internal
     */
    public SchemaCache getSchemaCache() {
        if (isExternal()) {
            // External docs keep their cache in a per-session map. Each one is layered over the
            // pooled cache of the external subset, or over null when there is none.
            Map<SchemaDocument, SchemaCache> cache = getSessionCache();
            SchemaCache result = cache.get(this);
            if (result == null) {
                // Create new cache on top of the external subset's cache
                SchemaDocument externalSubset = getExternalSubset();
                SchemaCache baseCache;
                if (externalSubset == null)
                    baseCache = null;
                else {
                    baseCache = getCachePool().getSchemaCache(externalSubset);
                }
                result = new SchemaCache(this, baseCache);
                cache.put(this, result);
            }
            return result;
        }
        return getCachePool().getSchemaCache(this);
    }

    private Map<SchemaDocument, SchemaCache> getSessionCache() {
        Session2 session = getSession();
        // One map per session, created on first use. removeFromCache uses the same map.
        Map<SchemaDocument, SchemaCache> cache = sessionCache.get(session);
        if (cache == null) {
            cache = new HashMap<SchemaDocument, SchemaCache>();
            sessionCache.put(session, cache);
        }
        return cache;
    }

    /**
     * Gets the cache pool which caches the parse content of this schema doc.
     */
    public CachePool getCachePool() {
        SchemaDocument baseDoc;
        if (isExternal()) {
            baseDoc = getExternalSubset();
        }
        else
            baseDoc = this;
        // Returns null for an external doc whose linked doctype has no external subset, or when
        // there is no linked doctype.
        if (baseDoc != null)
            return CatalogRegistry.getCachePool(baseDoc.getCatalog());
        else
            return null;
    }

    /**
     * Append the character reference for the given character to the
     * StringBuilder.
     */
    private static void appendCharRef(StringBuilder output, char ch) {
        output.append("&#x");
        // Hex digits are uppercased in a fixed locale, so 0x1B always becomes "&#x1B;".
        output.append(Integer.toHexString(ch).toUpperCase(Locale.ENGLISH));
        output.append(';');
    }

    /**
     * Append the given value to the StringBuilder, with appropriate
     * characters escaped.
     */
    private static void appendEscaped(StringBuilder output, String value, boolean entity) {
        int length = value.length();
        for (int i = 0; i < length; i++) {
            char ch = value.charAt(i);
            // Control characters 0x00–0x1F always become character references; a tab becomes
            // "&#x9;".
            if (ch <= 0x1F) {
                // Character reference for control characters
                appendCharRef(output, ch);
            }
            else if (ch <= 0x7E) {
                // In entity values '%', '&' and '"' become references ('&' becomes "&#x26;"),
                // since the value is written between double quotes.
                if (entity) {
                    // For entities.
                    switch (ch) {
                    case '%':
                    case '&':
                    case '"':
                        // Character reference
                        appendCharRef(output, ch);
                        break;
                    default:
                        output.append(ch);
                    }

                }
                else {
                    // For attributes
                    switch (ch) {
                    // Attribute defaults are written between double quotes, so '"' is escaped,
                    // along with '<' and '&'. '>' and ''' are written as they are.
                    case '<':
                        output.append("&lt;");
                        break;
                    case '&':
                        output.append("&amp;");
                        break;
                    case '"':
                        output.append("&quot;");
                        break;
                    default:
                        output.append(ch);
                    }
                }
            }
            else if (ch <= 0x9F || ch == 0x2028) {
                // Character reference
                appendCharRef(output, ch);
            }
            else {
                output.append(ch);
            }
        }
    }


    /**
     * Builds the dtd text of this doc from its declarations.
     * @return the dtd as a string
     * @minetra-internal
     */
     public String buildDtdText()
     {
        StringBuilder output = new StringBuilder();
        List<String> attListedElementNames = new ArrayList<String>();
        // Declarations of this doc only, in document order. Tags not handled below are skipped
        // without output.
        for (ElementNode declElement = (ElementNode)getDocumentElement().getFirstChildNode();
             declElement != null;
             declElement = (ElementNode)declElement.getNextSiblingNode())
        {
            String eltName = declElement.getTagName();
            if (eltName.equals("element")) {
                output.append("<!ELEMENT " + declElement.getAttribute("name") + " ");
                // An element declaration without a content child is printed as (#PCDATA).
                if (declElement.getFirstChildNode() == null)
                    output.append("(#PCDATA)");
                else {
                    DtdPrinter printer = new DtdPrinter();
                    SchemaDocument.buildContentModel((ElementNode)declElement.getFirstChildNode(), printer);
                    output.append(printer.getText());
                }
                output.append(">\n");
            }
            else if (eltName.equals("attribute")) {
                String attElement = declElement.getAttribute("ext:element");
                // The first attribute declaration of an element prints all later ones for that
                // element in a single ATTLIST at that position. For "attribute a@x, element y,
                // attribute b@x" one ATTLIST x lists a then b. The names list then skips b.
                if (!attListedElementNames.contains(attElement)) {
                    // Put all attributes which belong to this element in one attlist list
                    output.append("<!ATTLIST " + attElement);
                    ElementNode attributeDecl = declElement;
                    boolean moreAttributesOfThisElement = true;
                    while (moreAttributesOfThisElement) {
                        output.append("\n    " + attributeDecl.getAttribute("name") + " ");
                        String attType = "";
                        if (attributeDecl.hasAttribute("type"))
                            attType = attributeDecl.getAttribute("type");
                        // A child node holds an enumeration that replaces the type attribute. Its
                        // values are joined as "(red|green)".
                        if (attributeDecl.getFirstChildNode() != null) {
                            attType = "";
                            for (ElementNode enumeration = (ElementNode)attributeDecl.getFirstChildNode().getFirstChildNode();
                                 enumeration != null;
                                 enumeration=(ElementNode)enumeration.getNextSiblingNode()) {
                                String option = enumeration.getAttribute("value");
                                if (attType.equals(""))
                                    attType = "("+option;
                                else
                                    attType += "|"+option;
                            }
                            attType += ")";
                        }
                        output.append(attType);

                        String use = attributeDecl.getAttribute("use");
                        String defaultValue = attributeDecl.getAttribute("value");
                        // A use other than required, fixed or default, including a missing one,
                        // prints #IMPLIED.
                        if (use.equals("required"))
                            output.append(" #REQUIRED");
                        else if (use.equals("fixed")) {
                            output.append(" #FIXED \"");
                            appendEscaped(output, defaultValue, false);
                            output.append('"');
                        }
                        else if (use.equals("default")) {
                            output.append(" \"");
                            appendEscaped(output, defaultValue, false);
                            output.append('"');
                        }
                        else
                            output.append(" #IMPLIED");
                        moreAttributesOfThisElement = false;
                        attributeDecl = (ElementNode)attributeDecl.getNextSiblingNode();
                        // Check if there is another attribute declaration for this element
                        while (!moreAttributesOfThisElement && attributeDecl!=null) {
                            if (attributeDecl.getTagName().equals("attribute")
                                    && attributeDecl.getAttribute("ext:element").equals(attElement))
                                moreAttributesOfThisElement = true;
                            else
                                attributeDecl=(ElementNode)attributeDecl.getNextSiblingNode();
                        }
                    }
                    output.append("\n>\n");
                    attListedElementNames.add(attElement);
                }
            }
            else if (eltName.equals("ext:entity")) {
                output.append("<!ENTITY ");
                String attName = declElement.getAttribute("ext:name");
                // A stored name starting with '%' is written as a parameter entity: "%ent" gives
                // "<!ENTITY % ent".
                if (attName.startsWith("%"))
                    output.append("% " + attName.substring(1));
                else
                    output.append(attName);
                // ext:value takes precedence over ext:public, and ext:public over ext:system.
                // Public and system ids are written without escaping.
                if (declElement.hasAttribute("ext:value")) {
                    output.append(" \"");
                    appendEscaped(output, declElement.getAttribute("ext:value"), true);
                    output.append('"');
                }
                else if (declElement.hasAttribute("ext:public")) {
                    output.append(" PUBLIC \"" + declElement.getAttribute("ext:public") + "\"");
                    // An empty system id after PUBLIC is left out entirely.
                    if (!declElement.getAttribute("ext:system").equals(""))
                        output.append(" \"" + declElement.getAttribute("ext:system") + "\"");
                }
                else
                    output.append(" SYSTEM \"" + declElement.getAttribute("ext:system") + "\"");
                // An ext:notation first child adds NDATA with its ref as the notation name.
                if (declElement.getFirstChildNode() instanceof ElementNode) {
                    ElementNode possibleNotation = (ElementNode)declElement.getFirstChildNode();
                    if (possibleNotation.getTagName().equals("ext:notation"))
                        output.append(" NDATA " + possibleNotation.getAttribute("ref"));
                }
                output.append(">\n");
            }
            else if (eltName.equals("notation")) {
                output.append("<!NOTATION " + declElement.getAttribute("name") + " ");
                if (declElement.hasAttribute("public")) {
                    output.append("PUBLIC \"" + declElement.getAttribute("public") + "\"");
                    if (!declElement.getAttribute("system").equals(""))
                        output.append(" \"" + declElement.getAttribute("system") + "\"");
                }
                else
                    output.append("SYSTEM \"" + declElement.getAttribute("system") + "\"");
                output.append(">\n");
            }
            else if (eltName.equals("annotation")) {
                Node child = declElement.getFirstChildNode();
                if (child != null) {
                    // Only a Text grandchild of the annotation is written, as an XML comment.
                    child = child.getFirstChild();
                    if (child instanceof Text)
                        output.append("<!--" + ((Text)child).getData() + "-->\n");
                }
            }
            else if (eltName.equals("ext:pe-ref")) {
                String name = declElement.getAttribute("ext:name");
                // The name is written as stored, followed by ';'.
                output.append(name);
                output.append(";\n");
            }
            else if (eltName.equals("ext:pi")) {
                String target = declElement.getAttribute("ext:target");
                String data = declElement.getAttribute("ext:data");
                output.append("<?");
                output.append(target);
                output.append(' ');
                output.append(data);
                output.append("?>\n");
            }
        }
        return output.toString();
    }

    /**
     * Build a ContentModel for a declaration.
     * @param declElement the &lt;complexType&gt; declaration.
     * @param builder the builder to which the content model is built.
     */
    public static void buildContentModel(Element declElement, ContentModelBuilder builder) {

        // Expects the complexType element. Its content attribute selects ANY, EMPTY, MIXED or
        // element content.
        assert "complexType".equals(declElement.getTagName());

        String content = declElement.getAttribute("content");
        // An empty content attribute means any content
        if (content.equals("")) {
            builder.startDeclaration(ContentModelBuilder.DeclType.ANY);
            builder.endDeclaration(ContentModelBuilder.DeclType.ANY);
        }
        else if (content.equals("empty")) {
            builder.startDeclaration(ContentModelBuilder.DeclType.EMPTY);
            builder.endDeclaration(ContentModelBuilder.DeclType.EMPTY);
        }
        else if (content.equals("mixed")) {
            builder.startDeclaration(ContentModelBuilder.DeclType.MIXED);
            // In mixed content each child is expected to be an element. Names are added with
            // multiplicity ONE and first=false.
            Element eltChild = (Element) declElement.getFirstChild();
            while (eltChild != null) {
                String name = eltChild.getAttribute("name");
                builder.addElement(name, ContentModelBuilder.MultType.ONE, false);
                eltChild = (Element) eltChild.getNextSibling();
            }
            builder.endDeclaration(ContentModelBuilder.DeclType.MIXED);
        }
        else if (content.equals("elementOnly")) {
            builder.startDeclaration(ContentModelBuilder.DeclType.ELEMENT_CONTENT);
            // Element content has exactly one top-level particle, marked first.
            SchemaDocument.buildParticle((Element) declElement.getFirstChild(), builder, true);
            builder.endDeclaration(ContentModelBuilder.DeclType.ELEMENT_CONTENT);
        }
    }

    private static void buildParticle(Element declElement, ContentModelBuilder builder, boolean first)
    {
        String eltName = declElement.getTagName();
        // The first flag is passed on, so the builder can tell the opening member of a group from
        // the later ones.
        if (eltName.equals("element")) {
            ContentModelBuilder.MultType multiplicity = getMultiplicity(declElement);
            String name = declElement.getAttribute("ref");
            builder.addElement(name, multiplicity, first);
        }
        else if (eltName.equals("choice")) {
            buildSequence(declElement, builder, first, ContentModelBuilder.SeqType.CHOICE);
        }
        else if (eltName.equals("sequence")) {
            buildSequence(declElement, builder, first, ContentModelBuilder.SeqType.SEQUENCE);
        }
        else
            assert false : eltName;
    }

    private static void buildSequence(Element declElement, ContentModelBuilder builder,
                                          boolean first, ContentModelBuilder.SeqType type)
    {
        ContentModelBuilder.MultType multiplicity = getMultiplicity(declElement);
        builder.startGroup(type, multiplicity, first);
        // A choice or sequence must have at least one child element; the first one is read without
        // a null check.
        Element option = (Element)declElement.getFirstChild();
        // First option is marked as first within the group
        buildParticle(option, builder, true);
        option = (Element)option.getNextSibling();
        while (option != null) {
            buildParticle(option, builder, false);
            option = (Element)option.getNextSibling();
        }
        builder.endGroup(type, multiplicity);
    }

    private static ContentModelBuilder.MultType getMultiplicity(Element elt)
    {
        String minOccurs = elt.getAttribute("minOccurs");
        String maxOccurs = elt.getAttribute("maxOccurs");
        // Missing attributes read as "" and give ONE. Only "unbounded" counts as many, so
        // minOccurs="0" maxOccurs="3" gives ZERO_OR_ONE.
        if (minOccurs.equals("0")) {
            if (maxOccurs.equals("unbounded"))
                return ContentModelBuilder.MultType.ZERO_OR_MORE;
            else
                return ContentModelBuilder.MultType.ZERO_OR_ONE;
        }
        else {
            if (maxOccurs.equals("unbounded"))
                return ContentModelBuilder.MultType.ONE_OR_MORE;
            else
                return ContentModelBuilder.MultType.ONE;
        }
    }

    /**
     * Register this schema doc in the catalog registered with this library.
     */
    @Override
    public void registerInCatalog() {
        if (isDtd()) {
            // For dtds, just drop any cached parse.
            removeFromCache();
        }
        else {
            // Without a registered catalog there is nothing to update. Schemas are registered by
            // schema id and target namespace.
            CatalogRegistry catalog = getRegisteredCatalog();
            if (catalog == null) return;
            // Update the catalog
            catalog.registerSchema(
                getSchemaId(), getTargetNamespace());
        }
    }


    /**
     * Remove this SchemaDoc from the parsed cache.
     */
    public void removeFromCache() {
        Session2 session = getSession();
        // No map yet for this session means nothing is cached, so there is nothing to remove.
        Map<SchemaDocument, SchemaCache> cache = sessionCache.get(session);
        if (cache != null) {
            cache.remove(this);
        }
    }

    @Override
    public void readObject(Deserializer deserializer) throws IOException {
        // Marked pending before the state is read, as createInSegment does for new docs.
        DtdCache.markPending(this);
        super.readObject(deserializer);
    }
}
