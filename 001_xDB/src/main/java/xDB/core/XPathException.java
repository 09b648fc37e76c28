package xDB.core;

/**
 * An error of XPath 1.0 and XPointer evaluation: a code, a message and, for some, a detail (the
 * name of the method or function concerned).
 */
public class XPathException extends RuntimeException {

    private final int code;

    public XPathException(int code, String message) {
        super(message);
        this.code = code;
    }

    public XPathException(int code, String message, String detail) {
        this(code, message + ": " + detail);
    }

    public int getCode() {
        return code;
    }
}
