/*
 * Adapts a Xerces schema type definition to the DOM TypeInfo interface, answering name, namespace
 * and derivation queries by delegating to the wrapped definition.
 */
package xDB.core;

import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.TypeInfo;

/**
 * TypeInfo class
 */
public class SchemaTypeInfo implements TypeInfo {

    private final XSTypeDefinition typeDefinition;

    /**
     * Constructs a TypeInfo
     */
    public SchemaTypeInfo(XSTypeDefinition def) {
        typeDefinition = def;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.w3c.dom.TypeInfo#getTypeName()
     */
    public String getTypeName() {
        // For an anonymous type, Xerces gives a null name.
        return typeDefinition.getName();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.w3c.dom.TypeInfo#getTypeNamespace()
     */
    public String getTypeNamespace() {
        return typeDefinition.getNamespace();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.w3c.dom.TypeInfo#isDerivedFrom(java.lang.String,
     *      java.lang.String, int)
     */
    public boolean isDerivedFrom(String typeNamespaceArg, String typeNameArg, int derivationMethod) {
        // The DOM derivation-method int is narrowed to short before it is handed to Xerces'
        // derivedFrom.
        return typeDefinition.derivedFrom(typeNamespaceArg, typeNameArg, (short) derivationMethod);
    }

}
