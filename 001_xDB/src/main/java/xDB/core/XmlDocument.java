package xDB.core;

/**
 * A stored document as the edit log and the query module see it; DocumentNode implements it.
 */
public interface XmlDocument extends XmlNode {

    /** A copy of a node (with its subtree) owned by this document. */
    XmlNode importNode(XmlNode node);
}
