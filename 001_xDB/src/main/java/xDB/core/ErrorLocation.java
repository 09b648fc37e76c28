package xDB.core;

import org.w3c.dom.DOMLocator;
import org.w3c.dom.Node;

/**
 * Where a parse error happened: the document URI, line and column, and, once the error is
 * delivered, the stored node it concerns.
 */
public class ErrorLocation implements DOMLocator {

    private final String uri;
    private final int line;
    private final int column;
    private Node relatedNode;

    public ErrorLocation(String uri, int line, int column) {
        this.uri = uri;
        this.line = line;
        this.column = column;
    }

    public int getLineNumber() {
        return line;
    }

    public int getColumnNumber() {
        return column;
    }

    /** Xerces does not count bytes or characters, so both offsets are unknown. */
    public int getByteOffset() {
        return -1;
    }

    public int getUtf16Offset() {
        return -1;
    }

    public Node getRelatedNode() {
        return relatedNode;
    }

    void setRelatedNode(Node node) {
        relatedNode = node;
    }

    public String getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return uri + ":" + line + ":" + column;
    }
}
