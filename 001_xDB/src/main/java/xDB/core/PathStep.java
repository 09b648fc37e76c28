package xDB.core;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * An element() XPointer with a child sequence (/1/2 or id/1/2): from the document (each document
 * of a library, or the element with the ID), the n-th child element at each step.
 */
public class PathStep {

    private final PathFilter start;

    private final ChildIndexPathExpression children;

    public PathStep(String id, IntList indexes) throws XPathException {
        start = id == null ? null : new PathFilter(id);
        children = new ChildIndexPathExpression(indexes);
    }

    /** The element the child sequence leads to from the node (none or one, on a library one a document). */
    public List<DomNode> select(DomNode node, XPathContext context) throws XPathException {
        List<DomNode> found = new ArrayList<DomNode>();
        for (DomNode from : start == null ? documents(node, new ArrayList<DomNode>()) : start.select(node)) {
            children.setContext(context, from, 1, new SingleNodeSequence(from), from);
            found.addAll(((NodeSetResult) children.evaluate()).nodes());
        }
        return found;
    }

    /** The node itself, or the documents of a library and of the libraries below it. */
    private static List<DomNode> documents(DomNode node, List<DomNode> found) {
        if (node instanceof LibraryNode)
            for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
                documents((DomNode) c, found);
        else
            found.add(node);
        return found;
    }
}
