package xDB.core;

import com.minetra.dom.interfaces.MinetraAttrIf;

import org.w3c.dom.DOMException;

/**
 * A stored attribute. Its value is in field 3; field 10 points to its element and fields 4 and 5
 * to the attributes before and after it. AttributeNode also names the attribute types of a DTD.
 */
public class AttributeNode extends NamedNodeBase implements MinetraAttrIf, NamedNode {

    private static final String[] TYPE_NAMES = { "CDATA", "ID", "IDREF", "IDREFS", "ENTITY", "ENTITIES", "NMTOKEN",
            "NMTOKENS", "NOTATION", "ENUMERATION" };

    public AttributeNode(Page page, int slot) {
        super(page, slot);
    }

    /** The name of a DTD attribute type: 0 CDATA, 1 ID, 2 IDREF, 3 IDREFS, 4 ENTITY, 5 ENTITIES, 6 NMTOKEN, 7 NMTOKENS, 8 NOTATION, 9 an enumeration. */
    public static String getName(int type) {
        return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : null;
    }

    static AttributeNode create(DocumentNode doc, String namespaceURI, String qname, boolean levelOne) {
        AttributeNode a = (AttributeNode) lookup(doc.getSession(), newRecord(doc.getSession(), doc.getStorageId(),
                NodeRegistry.ATTRIBUTE));
        a.initName(doc, namespaceURI, qname, levelOne);
        a.setString(VALUE, "");
        return a;
    }

    public short getNodeType() {
        return ATTRIBUTE_NODE;
    }

    @Override
    DomNodeBase copyInto(DocumentNode doc) {
        AttributeNode copy = (AttributeNode) lookup(doc.getSession(), newRecord(doc.getSession(), doc.getStorageId(),
                NodeRegistry.ATTRIBUTE));
        copyNameTo(copy, doc);
        copy.setString(VALUE, getValue());
        if (isId())
            copy.setFlag(ID_ATTRIBUTE, true);
        return copy;
    }

    @Override
    boolean allowsChild(DomNodeBase child) {
        return false;
    }

    public String getName() {
        return getNodeName();
    }

    public String getValue() {
        return getString(VALUE);
    }

    public void setValue(String value) {
        checkModifiable();
        setString(VALUE, value == null ? "" : value);
    }

    @Override
    public String getNodeValue() {
        return getValue();
    }

    @Override
    public void setNodeValue(String value) {
        setValue(value);
    }

    @Override
    public String getStringValue() {
        return getValue();
    }

    @Override
    public String getTextContent() {
        return getValue();
    }

    @Override
    public void setTextContent(String text) {
        setValue(text);
    }

    public boolean getSpecified() {
        return true;
    }

    public ElementNode getOwnerElement() {
        return (ElementNode) getNode(OWNER);
    }

    public ElementNode getAttributeOwner() {
        return getOwnerElement();
    }

    @Override
    public ElementNode getOwner() {
        return getOwnerElement();
    }

    @Override
    public ElementNode getOwnerNode() {
        return getOwnerElement();
    }

    public AttributeNode getNextAttribute() {
        return (AttributeNode) getNode(NEXT);
    }

    /** An attribute is not a child: it has no siblings in the DOM's sense. */
    @Override
    public DomNodeBase getNextSibling() {
        return null;
    }

    @Override
    public DomNodeBase getPreviousSibling() {
        return null;
    }

    /** The code of the namespace URI in the name table (-2 if it is not a name there). */
    public int getNamespaceKey() {
        String uri = getNamespaceURI();
        return getNameTable().get(uri == null ? "" : uri);
    }

    /** The code of the attribute's name in the name table. */
    public int getLocalNameKey() {
        return getNameCode();
    }

    public boolean isId() {
        return (getFlags() & ID_ATTRIBUTE) != 0;
    }

    @Override
    public String lookupNamespaceURI(String prefix) {
        ElementNode owner = getOwnerElement();
        return owner == null ? null : owner.lookupNamespaceURI(prefix);
    }

    @Override
    public void setPrefix(String prefix) {
        if (ElementNode.XMLNS.equals(getNamespaceURI()) && prefix != null && !prefix.equals("xmlns"))
            throw new DOMException(DOMException.NAMESPACE_ERR, "A namespace declaration keeps the prefix xmlns");
        super.setPrefix(prefix);
    }
}
