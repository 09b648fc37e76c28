/*
 * Static tree helpers: a test for whether one node sits under another, and removal of a literal's
 * enclosing characters.
 */
package xDB.core;

/**
 * tree operations
 */
public final class NodeUtil {

    private NodeUtil() {
    }

    /**
     * Walks upward from referenceNode, returning true when it meets absoluteRoot (including at the
     * start) and false when the chain reaches null. Documents step to their owner library,
     * attributes to their owner node, namespaces to their declaring node, and all other nodes to
     * their parent.
     */
    public static boolean isInTree(DomNodeBase absoluteRoot, DomNodeBase referenceNode) {
        while (referenceNode != null) {
            if (referenceNode.equals(absoluteRoot)) {
                return true;
            }

            short type = referenceNode.getNodeType();
            // node types: 9 document, 2 attribute, 202 namespace
            if (type == 9) {
                referenceNode = ((DocumentNode) referenceNode).getOwnerLibrary();
            } else if (type == 2) {
                referenceNode = ((AttributeNode) referenceNode).getOwnerNode();
            } else if (type == 202) {
                referenceNode = ((Namespace) referenceNode).getDeclaringNode();
            } else {
                referenceNode = referenceNode.parent();
            }
        }
        return false;
    }

    /**
     * Drops the first and last characters without checking that they are quotes: "'ab'" gives
     * "ab", and any literal of two characters or fewer gives "".
     */
    public static String stripQuotes(String literal) {
        if (literal.length() <= 2) {
            return "";
        } else {
            return literal.substring(1, literal.length() - 1);
        }
    }
}
