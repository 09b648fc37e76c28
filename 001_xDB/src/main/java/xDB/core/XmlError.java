package xDB.core;

import org.w3c.dom.DOMError;
import org.w3c.dom.DOMLocator;
import org.w3c.dom.Node;

/**
 * A parse or validation error as the user's DOMErrorHandler gets it. The collector keeps it until
 * the node it concerns exists; an error that comes before its node is marked postponed.
 */
public class XmlError implements DOMError {

    private final short severity;
    private final String message;
    private final String type;
    private final Object relatedException;
    private final Object relatedData;
    private final ErrorLocation location;
    private boolean postponed;

    public XmlError(short severity, String message, String type, Object relatedException, Object relatedData,
            ErrorLocation location) {
        this.severity = severity;
        this.message = message;
        this.type = type;
        this.relatedException = relatedException;
        this.relatedData = relatedData;
        this.location = location;
    }

    public short getSeverity() {
        return severity;
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }

    public Object getRelatedException() {
        return relatedException;
    }

    public Object getRelatedData() {
        return relatedData;
    }

    public DOMLocator getLocation() {
        return location;
    }

    public boolean isPostponed() {
        return postponed;
    }

    public void markPostponed() {
        postponed = true;
    }

    public void setRelatedNode(Node node) {
        location.setRelatedNode(node);
    }

    @Override
    public String toString() {
        return location + ": " + message;
    }
}
