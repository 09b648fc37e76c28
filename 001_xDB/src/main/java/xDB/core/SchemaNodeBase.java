package xDB.core;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A DOM-AS view of a node of a schema document (a declaration element, or the document element
 * for the model): its string properties are the attributes of that element.
 */
public abstract class SchemaNodeBase {

    private final Node relatedNode;

    private final SchemaDocument asDoc;

    /** Whether the model covers only the internal subset, not the external one. */
    protected final boolean internalSubsetOnly;

    public SchemaNodeBase(Node relatedNode, SchemaDocument asDoc, boolean internalSubsetOnly) {
        this.relatedNode = relatedNode;
        this.asDoc = asDoc;
        this.internalSubsetOnly = internalSubsetOnly;
    }

    public SchemaDocument getASDocument() {
        return asDoc;
    }

    /** The node of the model this object belongs to: the schema document's element. */
    public Node getModelNode() {
        return asDoc.getDocumentElement();
    }

    public Node getRelatedNode() {
        return relatedNode;
    }

    /** The attribute of the related element, null if it has none. */
    public String getStringProperty(String name) {
        Element element = (Element) relatedNode;
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    public void setStringProperty(String name, String value) {
        Element element = (Element) relatedNode;
        if (value == null)
            element.removeAttribute(name);
        else
            element.setAttribute(name, value);
    }
}
