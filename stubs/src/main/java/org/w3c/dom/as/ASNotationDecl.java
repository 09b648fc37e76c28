// Stand-in for org.w3c.dom.as.ASNotationDecl of the DOM Level 3 Abstract Schemas (a W3C Note
// that no package registry serves); only the members this project calls.
package org.w3c.dom.as;

/**
 * A notation declaration of an abstract schema.
 */
public interface ASNotationDecl extends ASObject {
}
