/*
 * Holds two fixed container points and presents the span between them as a node. It reports type
 * 302 for both node and location type and has no tree links: parent, children, siblings,
 * attributes and names are all null or false. The owner document and underlying node come from the
 * start point only. The string value is the text between the points, and equality and hash use
 * both points.
 */
package xDB.core;

import com.minetra.dom.interfaces.MinetraLocationIf;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * An XPointer range between two points (location type 302).
 */
public class Range implements DomNode, MinetraLocationIf {

    private final ContainerPoint start;

    private final ContainerPoint end;

    public Range(ContainerPoint start, ContainerPoint end) {
        this.start = start;
        this.end = end;
    }

    public ContainerPoint getStart() {
        return start;
    }

    public ContainerPoint getEnd() {
        return end;
    }

    public short getNodeType() {
        return 302;
    }

    public short getLocationType() {
        return 302;
    }

    /** The point the range starts at. */
    @Override
    public DomNode getUnderlyingNode() {
        return start;
    }

    public Node getParentNode() {
        return null;
    }

    public boolean hasChildNodes() {
        return false;
    }

    public Node getFirstChild() {
        return null;
    }

    public Node getPreviousSibling() {
        return null;
    }

    public Node getNextSibling() {
        return null;
    }

    public NamedNodeMap getAttributes() {
        return null;
    }

    public Document getOwnerDocument() {
        // Only the start point's container is consulted; the end point's container is not checked.
        return start.containerNode().getDocument();
    }

    public String getLocalName() {
        return null;
    }

    public String getNamespaceURI() {
        return null;
    }

    public String getNamePrefix() {
        return null;
    }

    public Element getParentElement() {
        return null;
    }

    public Node findNode(int postfixCode, int namespaceURICode) {
        return null;
    }

    public DomNodeBase getRootNode() {
        return null;
    }

    /** The text between the two points. */
    public String getStringValue() {
        DomNodeBase a = start.containerNode();
        // Text comes back only when both points share one container and the start point's kind is
        // 0; for example, a container value "hello" with start index 1 and end index 4 gives
        // "ell". Points in different containers give "".
        if (a.equals(end.containerNode()) && start.getKind() == 0)
            return a.getStringValue().substring(start.getIndex(), end.getIndex());
        return "";
    }

    @Override
    public boolean equals(Object o) {
        // Two ranges are equal only when both their start and end points are equal, and hashCode
        // uses the same two points so equal ranges hash alike.
        return o instanceof Range && start.equals(((Range) o).start) && end.equals(((Range) o).end);
    }

    @Override
    public int hashCode() {
        // For example, a start hash of 2 and an end hash of 5 give 2 * 31 + 5 = 67.
        return start.hashCode() * 31 + end.hashCode();
    }
}
