package xDB.core;

import org.w3c.dom.Node;

/**
 * The DOM-AS entity declaration of a schema document; its name is the "ext:name" property.
 */
public class XEntityDecl extends AbstractASObject {

    public XEntityDecl(Node relatedNode, SchemaDocument asDoc, boolean internalSubsetOnly) {
        super((short) 4, relatedNode, asDoc, internalSubsetOnly);
    }

    @Override
    public String getObjectName() {
        return getStringProperty("ext:name");
    }

    @Override
    public void setObjectName(String name) {
        setStringProperty("ext:name", name);
    }
}
