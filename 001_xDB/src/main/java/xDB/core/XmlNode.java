package xDB.core;

import org.w3c.dom.Node;

/**
 * A stored node as the edit log and the XPath evaluators see it; DomNodeBase implements it.
 */
public interface XmlNode extends DomNode, Node {

    XmlNode getFirstChild();

    XmlNode getNextSibling();

    String getNodeName();

    String getStringValue();

    String getXQueryTypeName();

    /** The name table of the node's document. */
    NameBase getNamePool();

    /** The node itself, as a position in its document (see PageOperation.getPath). */
    DomNodeBase getPosition();

    XmlNode insertBefore(XmlNode newChild, XmlNode refChild);

    /** Marks a node as inserted by an edit (the edit log's own nodes are not edits). */
    void markInserted();

    /** The parent, or null at the given root. */
    XmlNode getParentWithin(DomNode root);
}
