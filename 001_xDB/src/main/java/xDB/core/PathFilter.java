package xDB.core;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * A shorthand XPointer (or element() with a name only): the element whose ID is the name, in the
 * document of the context node, or in the documents of a library.
 */
public class PathFilter {

    private final String id;

    public PathFilter(String id) {
        this.id = id;
    }

    /** The element with the ID below the node (none or one). */
    public List<DomNode> select(DomNode node) {
        List<DomNode> found = new ArrayList<DomNode>();
        find(node instanceof DomNodeBase && !(node instanceof StoredNode) ? ((DomNodeBase) node).getDocument() : node, found);
        return found;
    }

    private void find(DomNode node, List<DomNode> found) {
        if (node instanceof DocumentNode) {
            Node element = ((DocumentNode) node).getElementById(id);
            if (element != null)
                found.add((DomNode) element);
        } else if (node instanceof LibraryNode)
            for (Node c = node.getFirstChild(); c != null && found.isEmpty(); c = c.getNextSibling())
                find((DomNode) c, found);
    }
}
