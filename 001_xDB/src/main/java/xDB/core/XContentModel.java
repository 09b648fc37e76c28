package xDB.core;

import org.w3c.dom.Node;

/**
 * The DOM-AS content model (the complexType of an element declaration) of a schema document;
 * its name is the "content" property: elementOnly, mixed, empty, or empty for any content.
 */
public class XContentModel extends AbstractASObject {

    public XContentModel(Node relatedNode, SchemaDocument asDoc, boolean internalSubsetOnly) {
        super((short) 5, relatedNode, asDoc, internalSubsetOnly);
    }

    @Override
    public String getObjectName() {
        return getStringProperty("content");
    }

    @Override
    public void setObjectName(String name) {
        setStringProperty("content", name);
    }
}
