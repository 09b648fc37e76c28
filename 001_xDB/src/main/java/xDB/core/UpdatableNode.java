package xDB.core;

/**
 * A node as the update expressions change it; DomNodeBase implements it.
 */
public interface UpdatableNode {

    short getNodeType();

    String asString();

    String getXQueryTypeName();

    UpdatableNode firstChild();

    UpdatableNode nextSibling();

    UpdatableNode getFirstChildNode();

    UpdatableNode getNextSiblingNode();

    DocumentNode getContainingDocument();

    void appendChildNode(UpdatableNode child);

    void removeChildNode(UpdatableNode child);

    void setNodeValue(String value);
}
