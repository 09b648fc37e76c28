package xDB.core;

import org.w3c.dom.Node;

/**
 * The DOM-AS attribute declaration of a schema document; its name is the "name" property.
 */
public class XAttributeDecl extends AbstractASObject {

    public XAttributeDecl(Node relatedNode, SchemaDocument asDoc, boolean internalSubsetOnly) {
        super((short) 2, relatedNode, asDoc, internalSubsetOnly);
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
