// Stand-in for org.w3c.dom.as.ASModel of the DOM Level 3 Abstract Schemas (a W3C Note that no
// package registry serves); only the members this project calls.
package org.w3c.dom.as;

/**
 * An abstract schema: an XML Schema or a DTD.
 */
public interface ASModel extends ASObject {
    /**
     * Returns whether the model is an XML Schema, not a DTD.
     */
    boolean representsXMLSchema();

    /**
     * Returns the schema components of an XML Schema model.
     */
    org.apache.xerces.xs.XSModel getXSModel();
}
