package xDB.core;

import org.w3c.dom.Node;

/**
 * The DOM-AS element declaration of a schema document; its name is the "name" property.
 */
public class XElementDecl extends AbstractASObject {

    public XElementDecl(Node relatedNode, SchemaDocument asDoc, boolean internalSubsetOnly) {
        super((short) 1, relatedNode, asDoc, internalSubsetOnly);
    }

    @Override
    public String getObjectName() {
        return getStringProperty("name");
    }

    @Override
    public void setObjectName(String name) {
        setStringProperty("name", name);
    }
}
