// Stand-in for org.w3c.dom.as.ASObject of the DOM Level 3 Abstract Schemas (a W3C Note that no
// package registry serves); only the members this project calls.
package org.w3c.dom.as;

/**
 * An object of an abstract schema: a model, a declaration or a content model.
 */
public interface ASObject {
    /**
     * Returns the kind of object.
     */
    short getASObjectType();

    String getNamespaceURI();
}
