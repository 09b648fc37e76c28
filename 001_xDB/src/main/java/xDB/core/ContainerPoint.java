package xDB.core;

import com.minetra.dom.interfaces.MinetraPointIf;

import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A point inside a container node: a character offset into the string value of a
 * text-like node, or a child offset into any other node.
 */
public class ContainerPoint implements DomNode, MinetraPointIf {

  /**
   * The container node
   */
  private DomNodeBase containerNode;

  /**
   * The index of the point within the container
   */
  private int index;

  /**
   * The kind of point: 0 for a character point, 1 for a container point
   */
  private short kind;

  /**
   * Caching for getFirstNode
   */
  private DomNodeBase firstNodeCache;

  /**
   * Caching for getNextNode
   */
  private DomNodeBase nextNodeCache;

  /**
   * Constructor of the Container Point <p>
   * @param containerNode the node that contains this point
   * @param index int, the index of this point, starting from 0
   */
  public ContainerPoint(DomNodeBase containerNode, int index) {
    // Negative indexes are rejected before the node type is consulted, so both kinds of point
    // share this lower bound.
    if (index < 0)
      throw new XPathException(22, "INVALID POINT: INDEX MUST BE GREATER THAN OR EQUAL TO ZERO");
    this.containerNode = containerNode;
    this.index = index;

    // Decide whether the index counts characters or children
    switch (containerNode.getNodeType()) {
    /**
     * Nodes whose points are offsets into the string value
     */
    case Node.ATTRIBUTE_NODE:
    case Node.CDATA_SECTION_NODE:
    case Node.COMMENT_NODE:
    case Node.PROCESSING_INSTRUCTION_NODE:
    case Node.TEXT_NODE:
    case 202:
    case Node.DOCUMENT_TYPE_NODE:
    case Node.NOTATION_NODE:
      // character point
      this.kind = 0;
      // The upper bound is inclusive, so a point may sit after the last character. For example, a
      // 5-character string value allows indexes 0 through 5.
      String nodeString = containerNode.getStringValue();
      if (index > nodeString.length())
        throw new XPathException(22, "INVALID POINT: INDEX MUST BE LESS THAN OR EQUAL TO NUMBER OF CHARACTERS");
      break;
    default:
      // container point
      this.kind = 1;
      // Likewise, a container with 3 children accepts indexes 0 through 3, where 3 is the point
      // after the last child.
      if (index > containerNode.getChildCount())
        throw new XPathException(22, "INVALID POINT: INDEX MUST BE LESS THAN OR EQUAL TO NUMBER OF CHILDREN");
    }
  }

  public DomNodeBase containerNode() {
    return this.containerNode;
  }

  public int getIndex() {
    return this.index;
  }

  public ContainerPoint getParentPoint() {
    return null;
  }

  public short getKind() {
    return this.kind;
  }

  /**
   * The cache only short-circuits a non-null result, so a null result is recomputed on every call.
   */
  public DomNodeBase getFirstNode() {
    // return the cached node if it has already been computed
    if (firstNodeCache != null)
      return firstNodeCache;
    DomNodeBase container = this.containerNode();
    if (this.getKind() == 1) {
      // container point
      int pointIndex = this.getIndex();
      // At index 0 of an element, the first node is its last attribute if it has any, else its
      // last namespace, else the container itself.
      if (pointIndex == 0) {
        int type = container.getNodeType();
        if (type == Node.ELEMENT_NODE) {
          if (((ElementNode)container).hasAttributes()) {
            // return the last attribute.
            NamedNodeMap attributes = ((ElementNode)container).getAttributeNodes();
            int length = attributes.getLength();
            firstNodeCache = (DomNodeBase)attributes.item(length-1);
            return firstNodeCache;
          } else {
            Iterator<Namespace> namespaces = ((ElementNode)container).getNamespaces();
            if (namespaces.hasNext()) {
              // return the last namespace.
              Namespace lastNS = null;
              while (namespaces.hasNext())
                lastNS = namespaces.next();
              firstNodeCache = lastNS;
              return firstNodeCache;
            }
          }
        }
        firstNodeCache = container;
        return firstNodeCache;
      } else if (container.hasChildNodes()) {
        DomNodeBase found = container.getFirstChildNode();
        // The loop starts at 1, so index k yields child k-1, the node just before the point. For
        // example, index 1 gives the first child and index 2 the second.
        for (int i = 1; i < pointIndex; i++) {
          found = found.getNextSiblingNode();
          if (found == null)
            break;
        }
        firstNodeCache = found;
        return firstNodeCache;
      } else {
        return null;
      }
    } else {
      // character point: return the container node itself.
      firstNodeCache = container;
      return firstNodeCache;
    }
  }

  public DomNodeBase getNextNode() {
    // return the cached node if it has already been computed
    if (nextNodeCache != null)
      return nextNodeCache;
    DomNodeBase container = this.containerNode();
    Node root;
    // A document container is its own root, so the following-node walk stays inside that document.
    if (container.getNodeType() == Node.DOCUMENT_NODE) {
      // document point. root is itself.
      root = container;
    } else {
      // get root node
      root = container.getDocumentRoot();
    }
    if (this.getKind() == 1) {
      int pointIndex = this.getIndex();
      if (container.hasChildNodes()) {
        nextNodeCache = container.getFirstChildNode();
        // Here index k yields child k, the node just after the point; index equal to the child
        // count steps past the last child to null.
        for (int i = 0; i < pointIndex; i++) {
          nextNodeCache = nextNodeCache.getNextSiblingNode();
        }
        // For a document container a null result is kept, since nothing follows the end of the
        // document.
        if (nextNodeCache == null && container.getNodeType() != Node.DOCUMENT_NODE) {
          // past the last child: continue with the next sibling of the container or of an ancestor
          if (container.getNextSiblingNode() != null) {
            nextNodeCache = container.getNextSiblingNode();
          } else {
            // The climb stops before a document ancestor, so if no ancestor below the document has
            // a next sibling, the result stays null.
            for (DomNodeBase parent = container.getParent(); parent != null && parent.getNodeType() != Node.DOCUMENT_NODE; parent = parent.getParent()) {
              if (parent.getNextSiblingNode() != null) {
                nextNodeCache = parent.getNextSiblingNode();
                return nextNodeCache;
              }
            }
          }
        }
      } else {
        nextNodeCache = container.getFollowingNode(root);
      }
    } else {
      // character point: the node following the container within root.
      nextNodeCache = container.getFollowingNode(root);
    }
    return nextNodeCache;
  }

  /**
   * A point reports its own type code rather than a standard DOM node type; getLocationType
   * returns the same value.
   */
  public short getNodeType() {
    return 301;
  }

  /**
   * A point is not a tree node, so the navigation and naming methods below return null, false or
   * "".
   */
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
    return null;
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

  public String getStringValue() {
    return "";
  }

  /**
   * Equality uses only the container and index: kind is derived from the container's type, and the
   * caches are excluded.
   */
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    } else if (o == this) {
      return true;
    } else if (o instanceof ContainerPoint) {
      ContainerPoint oPoint = (ContainerPoint)o;
      if (oPoint.containerNode().equals(this.containerNode()) &&
          oPoint.getIndex() == this.getIndex()) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Combines the same two fields as equals, so equal points always hash alike.
   */
  public int hashCode() {
    return this.containerNode().hashCode() ^ this.getIndex();
  }

  public Range getRange() {
    // A point seen as a range is collapsed, starting and ending at this same point.
    return new Range(this, this);
  }

  public DomNode getPointOnRoot() {
    return null;
  }

  public DomNode makeRelative(DomNode absoluteRoot) {
    return null;
  }

  public short getLocationType() {
    return this.getNodeType();
  }

  public DomNodeBase getContainerNode() {
    return containerNode();
  }

  public NameBase getTypeInfo() {
    return null;
  }
}
