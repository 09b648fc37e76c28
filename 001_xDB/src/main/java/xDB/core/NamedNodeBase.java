package xDB.core;

import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xerces.impl.xs.util.ShortListImpl;
import org.apache.xerces.impl.xs.util.StringListImpl;
import org.apache.xerces.xs.ItemPSVI;
import org.apache.xerces.xs.ShortList;
import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTypeDefinition;
import org.apache.xerces.xs.XSValue;
import org.w3c.dom.DOMException;
import org.w3c.dom.TypeInfo;

/**
 * A node with a qualified name: an element or an attribute. It keeps the qualified name in field 2,
 * the namespace URI in field 13 and the code of its Clark name ("{uri}local") in its document's
 * name table in field 14. As a PSVI item it keeps the validity and the schema type that a
 * validating parse with minetra-psvi gave it (else not known), the type by its Clark name in field
 * 15, resolved through the XML Schema registry of its document's library (the root library's for a
 * node in no library, as in a query's constructed nodes).
 */
public abstract class NamedNodeBase extends DomNodeBase implements ItemPSVI {

    /** Nodes made by the DOM level 1 create methods have no local name. */
    static final int LEVEL_ONE = 1 << 23;

    /** The validity of an element that a validating parse kept (minetra-psvi), in two bits. */
    private static final int VALIDITY_SHIFT = 24;

    public NamedNodeBase(Page page, int slot) {
        super(page, slot);
    }

    /** The prefix of a qualified name, or null. */
    public static String getPrefix(String qname) {
        int colon = qname.indexOf(':');
        return colon < 0 ? null : qname.substring(0, colon);
    }

    static String localPart(String qname) {
        return qname.substring(qname.indexOf(':') + 1);
    }

    /** Gives a new node its name; namespaceURI null (or level one) for a name without namespace. */
    void initName(DocumentNode doc, String namespaceURI, String qname, boolean levelOne) {
        if (!XmlNameValidator.isValidName(qname, !levelOne))
            throw new DOMException(DOMException.INVALID_CHARACTER_ERR, "Invalid name: " + qname);
        if (namespaceURI != null && namespaceURI.isEmpty() || levelOne)
            namespaceURI = null;
        String prefix = levelOne ? null : getPrefix(qname);
        if (prefix != null && (namespaceURI == null
                || prefix.equals("xml") && !"http://www.w3.org/XML/1998/namespace".equals(namespaceURI)))
            throw new DOMException(DOMException.NAMESPACE_ERR, "Prefix " + prefix + " without its namespace");
        setString(NAME, qname);
        setString(URI, namespaceURI);
        if (levelOne)
            setFlag(LEVEL_ONE, true);
        setNumber(CODE, doc.getNameBase().addName(NameBase.clarkName(namespaceURI, levelOne ? qname : localPart(qname))));
    }

    public String getNamespaceURI() {
        return getString(URI);
    }

    public String getPrefix() {
        return (getFlags() & LEVEL_ONE) != 0 ? null : getPrefix(getNodeName());
    }

    public void setPrefix(String prefix) {
        checkModifiable();
        if ((getFlags() & LEVEL_ONE) != 0)
            return;
        if (getNamespaceURI() == null && prefix != null)
            throw new DOMException(DOMException.NAMESPACE_ERR, "A node without namespace has no prefix");
        setString(NAME, prefix == null || prefix.isEmpty() ? getLocalName() : prefix + ":" + getLocalName());
    }

    public String getLocalName() {
        return (getFlags() & LEVEL_ONE) != 0 ? null : localPart(getNodeName());
    }

    /** The code of the node's Clark name in its document's name table. */
    public int getNameCode() {
        return (int) getNumber(CODE);
    }

    boolean sameNamespace(String namespaceURI) {
        String uri = getNamespaceURI();
        return uri == null ? namespaceURI == null || namespaceURI.isEmpty() : uri.equals(namespaceURI);
    }

    /** Whether the node has the namespace and local name (the local name of a level one node is its name). */
    boolean hasName(String namespaceURI, String localName) {
        String local = getLocalName();
        return sameNamespace(namespaceURI) && localName.equals(local == null ? getNodeName() : local);
    }

    void copyNameTo(NamedNodeBase copy, DocumentNode doc) {
        copy.initName(doc, getNamespaceURI(), getNodeName(), (getFlags() & LEVEL_ONE) != 0);
    }

    /* ------------------------------------------------------------------
     *  PSVI: validity and type kept
     * ------------------------------------------------------------------ */

    /** Keeps the validity and the named (not anonymous) type of a validated item or of the node copied. */
    @Override
    public void setTypeInfo(ItemPSVI typeInfo) {
        setValidity(typeInfo.getValidity());
        XSTypeDefinition type = typeInfo instanceof NamedNodeBase ? null : typeInfo.getTypeDefinition();
        setString(STRING4, typeInfo instanceof NamedNodeBase ? ((NamedNodeBase) typeInfo).getString(STRING4)
                : type == null || type.getName() == null ? null : NameBase.clarkName(type.getNamespace(), type.getName()));
    }

    public TypeInfo getSchemaTypeInfo() {
        XSTypeDefinition type = getTypeDefinition();
        return type == null ? null : new SchemaTypeInfo(type);
    }

    public ItemPSVI constant() {
        return this;
    }

    public boolean isConstant() {
        return true;
    }

    public String getValidationContext() {
        return null;
    }

    public short getValidity() {
        return (short) (getFlags() >> VALIDITY_SHIFT & 3);
    }

    private void setValidity(short validity) {
        setFlag(3 << VALIDITY_SHIFT, false);
        setFlag(validity << VALIDITY_SHIFT, true);
    }

    public short getValidationAttempted() {
        return VALIDATION_NONE;
    }

    public StringList getErrorCodes() {
        return StringListImpl.EMPTY_LIST;
    }

    public StringList getErrorMessages() {
        return StringListImpl.EMPTY_LIST;
    }

    public String getSchemaNormalizedValue() {
        return null;
    }

    public Object getActualNormalizedValue() {
        return null;
    }

    public short getActualNormalizedValueType() {
        return XSConstants.UNAVAILABLE_DT;
    }

    public ShortList getItemValueTypes() {
        return ShortListImpl.EMPTY_LIST;
    }

    public XSValue getSchemaValue() {
        return null;
    }

    public XSTypeDefinition getTypeDefinition() {
        String type = getString(STRING4);
        DocumentNode doc = getDocument();
        LibraryNode library = doc == null || doc.getOwnerLibrary() == null ? getSession().getDatabase().getRoot()
                : doc.getOwnerLibrary();
        return type == null ? null : new XmlSchemaRegistry(null, Collections.<String, List<String>>emptyMap(), library,
                new XQueryCompiler.StaticXQuerySettings()).getTypeDefinition(QName.valueOf(type));
    }

    public XSSimpleTypeDefinition getMemberTypeDefinition() {
        return null;
    }

    public String getSchemaDefault() {
        return null;
    }

    public boolean getIsSchemaSpecified() {
        return false;
    }
}
