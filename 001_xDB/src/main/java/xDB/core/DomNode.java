package xDB.core;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * What the path evaluators navigate: stored nodes (Lock) and XPointer points and ranges
 * (ContainerPoint, Range), which are not DOM nodes.
 */
public interface DomNode {

    short getNodeType();

    Node getParentNode();

    boolean hasChildNodes();

    Node getFirstChild();

    Node getPreviousSibling();

    Node getNextSibling();

    NamedNodeMap getAttributes();

    Document getOwnerDocument();

    String getLocalName();

    String getNamespaceURI();

    String getNamePrefix();

    Element getParentElement();

    /** The first child element with the given name codes (of getNameTable), or null. */
    Node findNode(int postfixCode, int namespaceURICode);

    Lock getRootNode();

    String getStringValue();

    /** The name table the node's name codes come from; null for points and ranges. */
    default NameBase getNameTable() {
        return null;
    }

    default NameBase getNodeLookupMap() {
        return getNameTable();
    }

    default String getNodeName() {
        return null;
    }

    /** The node a point is in; else the parent (Lock gives the element of an attribute). */
    default DomNode getOwnerNode() {
        return this instanceof ContainerPoint ? ((ContainerPoint) this).getContainerNode() : (DomNode) getParentNode();
    }

    default Lock getParent() {
        return (Lock) getParentNode();
    }

    default QName getQName() {
        String local = getLocalName();
        if (local == null)
            return null;
        String uri = getNamespaceURI(), prefix = getNamePrefix();
        return new QName(uri == null ? "" : uri, local, prefix == null ? "" : prefix);
    }

    /** The location a range starts at; a node or point is its own. */
    default DomNode getUnderlyingNode() {
        return this;
    }

    /** The node a point is in; a node is its own. */
    default DomNode getContainer() {
        return this instanceof ContainerPoint ? ((ContainerPoint) this).getContainerNode() : this;
    }

    /** The root of the tree the node is in (its document, or its topmost ancestor). */
    default DomNode getContentRoot() {
        return getRootNode();
    }

    default String getXQueryTypeName() {
        return null;
    }
}
