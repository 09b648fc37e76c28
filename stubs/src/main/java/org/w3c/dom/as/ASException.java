// Stand-in for org.w3c.dom.as.ASException of the DOM Level 3 Abstract Schemas (a W3C Note that
// no package registry serves); only the members this project calls.
package org.w3c.dom.as;

/**
 * Thrown when an operation on an abstract schema cannot be done.
 */
public class ASException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public short code;

    public ASException(short code, String message) {
        super(message);
        this.code = code;
    }
}
