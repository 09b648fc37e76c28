package xDB.core;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * What the path evaluators navigate: stored nodes (DomNodeBase) and XPointer points and ranges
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

    DomNodeBase getRootNode();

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

    /** The node a point is in; else the parent (DomNodeBase gives the element of an attribute). */
    default DomNode getOwnerNode() {
        return this instanceof ContainerPoint ? ((ContainerPoint) this).getContainerNode() : (DomNode) getParentNode();
    }

    default DomNodeBase getParent() {
        return (DomNodeBase) getParentNode();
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

    /* ------------------------------------------------------------------
     *  What the XPath 1.0 steps ask of their context node (a point or range: of its container)
     * ------------------------------------------------------------------ */

    /** The parent within the root (null at the root). */
    default DomNode parentWithin(DomNode root) {
        return equals(root) ? null : getOwnerNode();
    }

    default DomNode getScope(DomNode root) {
        return parentWithin(root);
    }

    /** The parent, as the descendant walks climb back (the context adds nothing). */
    default DomNode getParent(Object context) {
        return getOwnerNode();
    }

    default DomNode findParent(Object context) {
        return getOwnerNode();
    }

    /** The next node on a reverse axis: the previous sibling (Axis.PRECEDING_SIBLING), else the parent. */
    default DomNode getNextOnAxis(int axis) {
        return axis == Axis.PRECEDING_SIBLING ? (DomNode) getPreviousSibling() : getOwnerNode();
    }

    /** The outermost element among the node and its ancestors below the root. */
    default DomNode findTopElement(DomNode root) {
        DomNode top = null;
        for (DomNode n = this; n != null && !n.equals(root); n = n.getOwnerNode())
            if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
                top = n;
        return top;
    }

    /** The outermost element around a point (or node). */
    default DomNode getTopElement() {
        return getContainer().findTopElement(null);
    }

    /** Where a reverse step starts from a point: its container. */
    default DomNode getRootElement() {
        return getContainer();
    }

    /** The location a range starts at (a point); a node or point is its own. */
    default DomNode getOwnerContainer() {
        return getUnderlyingNode();
    }

    default DomNode getOwnerElement() {
        return getUnderlyingNode();
    }

    /** The location a range starts at. */
    default DomNode getInner() {
        return getUnderlyingNode();
    }

    /** The node a self step sees: the node itself, the container of a point. */
    default XmlNode currentNode() {
        return (XmlNode) getContainer();
    }

    default XmlNode nextNode(Object context) {
        return currentNode();
    }

    /** The name table attribute names are looked up in (see Axis.useDocumentContext). */
    default NameBase getDocumentContext() {
        return getNameTable();
    }
}
