package xDB.core;

/**
 * A node as the update expressions change it; DomNodeBase implements it.
 */
public interface Node2 {

    short getNodeType();

    String asString();

    String getXQueryTypeName();

    Node2 firstChild();

    Node2 nextSibling();

    Node2 getFirstChildNode();

    Node2 getNextSiblingNode();

    Document2 getContainingDocument();

    void appendChildNode(Node2 child);

    void removeChildNode(Node2 child);

    void setNodeValue(String value);
}
