/*
 * Notation declaration in the abstract schema model. The type code, related node and schema
 * document go to the AbstractASObject base. The notation's name, system identifier and public
 * identifier are read and written through the base's string properties "name", "system" and
 * "public".
 */
package xDB.core;

import org.w3c.dom.Node;
import org.w3c.dom.as.ASNotationDecl;

public class XNotationDecl
    extends AbstractASObject
    implements ASNotationDecl {

    public XNotationDecl(Node relatedNode, SchemaDocument asDoc,
                         boolean internalSubsetOnly) {
        super((short) 3, relatedNode, asDoc,
              internalSubsetOnly);
    }

    @Override
    public String getObjectName() {
        return getStringProperty("name");
    }

    @Override
    public void setObjectName(String objectName) {
        setStringProperty("name", objectName);
    }

    public String getSystemId() {
        return getStringProperty("system");
    }

    public void setSystemId(String systemId) {
        setStringProperty("system", systemId);
    }

    public String getPublicId() {
        return getStringProperty("public");
    }

    public void setPublicId(String publicId) {
        setStringProperty("public", publicId);
    }

}
