/*
 * Wraps any exception in a SAXException, and sets it as the cause explicitly if the superclass
 * constructor left the cause unset.
 */
package xDB.core;

import org.xml.sax.SAXException;

public class WrappedSAXException extends SAXException {

	public WrappedSAXException(Exception e) {
        super(e);
        if (getCause() == null) {
            initCause(e);
        }
    }
}
