package xDB.core;

import java.util.ArrayList;
import java.util.List;

/**
 * An element() XPointer with a child sequence (/1/2 or id/1/2): from the document (or the element
 * with the ID), the n-th child element at each step.
 */
public class PathStep {

    private final PathFilter start;

    private final ChildIndexPathExpression children;

    public PathStep(String id, IntList indexes) throws XPathException {
        start = id == null ? null : new PathFilter(id);
        children = new ChildIndexPathExpression(indexes);
    }

    /** The element the child sequence leads to from the node (none or one). */
    public List<DomNode> select(DomNode node, XPathContext context) throws XPathException {
        List<DomNode> found = new ArrayList<DomNode>();
        for (DomNode from : start == null ? List.of(node) : start.select(node)) {
            children.setContext(context, from, 1, new SingleNodeSequence(from), from);
            found.addAll(((NodeSetResult) children.evaluate()).nodes());
        }
        return found;
    }
}
