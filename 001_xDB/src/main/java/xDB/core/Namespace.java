package xDB.core;

/**
 * An XPath namespace node: the view of a namespace declaration (an xmlns attribute) as the
 * namespace it binds. Its name is the prefix ("" for the default namespace), its value the URI.
 */
public class Namespace extends DomNodeBase {

    private final AttributeNode attribute;

    public Namespace(AttributeNode attribute) {
        super(attribute.getSlotPage(), attribute.getSlot());
        this.attribute = attribute;
    }

    public short getNodeType() {
        return 202;
    }

    @Override
    public String getNodeName() {
        return attribute.getPrefix() == null ? "" : attribute.getLocalName();
    }

    @Override
    public String getLocalName() {
        return getNodeName();
    }

    @Override
    public String getNodeValue() {
        return attribute.getValue();
    }

    @Override
    public String getStringValue() {
        return getNodeValue();
    }

    /** The element that declares the namespace. */
    @Override
    public ElementNode getOwner() {
        return attribute.getOwnerElement();
    }

    public ElementNode getDeclaringNode() {
        return getOwner();
    }

    @Override
    public DomNodeBase getParent() {
        return getOwner();
    }

    @Override
    public DomNodeBase getFirstChild() {
        return null;
    }

    @Override
    public DomNodeBase getNextSibling() {
        return null;
    }

    @Override
    public DomNodeBase getPreviousSibling() {
        return null;
    }

    @Override
    public String getXQueryTypeName() {
        return "namespace-node()";
    }

    @Override
    DomNodeBase copyInto(DocumentNode doc) {
        return new Namespace((AttributeNode) attribute.copyInto(doc));
    }

    @Override
    public int hashCode() {
        return super.hashCode() ^ 202;
    }
}
