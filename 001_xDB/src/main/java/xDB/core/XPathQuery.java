package xDB.core;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.query.interfaces.MinetraQueryResultIf;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.w3c.dom.Node;

/**
 * An XPath 1.0 query: an expression (the text given, if any), then the XPointer steps added to it,
 * each applied to every node the query has selected so far.
 */
public class XPathQuery {

    private final BaseFactory expression;

    private final List<QualifiedName> names;

    private final List<Object> steps = new ArrayList<Object>();

    /** Compiles the text; an empty text selects the context node. A syntax error is XPathException 1. */
    public XPathQuery(String text) throws XPathException {
        if (text.trim().isEmpty()) {
            expression = null;
            names = new ArrayList<QualifiedName>();
        } else {
            XPathParser parser = new XPathParser(text);
            expression = parser.parseExpression();
            names = parser.names;
        }
    }

    /** Adds a PathStep or PathFilter. */
    public void addStep(Object step) {
        steps.add(step);
    }

    /**
     * Runs the query on a node. The root, where absolute paths start, is the node's document (or
     * its topmost ancestor); for an XPointer it is the library child the query runs on (a library
     * then stands for all its documents).
     */
    public MinetraQueryResultIf execute(Node contextNode, XPathContext context, boolean xpointer) throws XPathException {
        DomNode node = (DomNode) contextNode;
        DomNode root = xpointer && node instanceof MinetraLibraryChildIf ? node : node.getRootNode();
        for (QualifiedName name : names)
            name.resolve(context);
        context.setFocus(node, root);
        ExecutionResult result;
        if (expression == null)
            result = new NodeSetResult(new SingleNodeSequence(node));
        else {
            expression.setContext(context, node, 1, context.getFocusIterator(), root);
            result = expression.evaluate();
        }
        for (Object step : steps) {
            TreeSet<DomNode> selected = new TreeSet<DomNode>(DocumentOrderComparator.getInstance());
            for (DomNode n : ((NodeSetResult) result).nodes())
                selected.addAll(step instanceof PathStep ? ((PathStep) step).select(n, context)
                        : ((PathFilter) step).select(n));
            result = new NodeSetResult(new ListSequence(new ArrayList<DomNode>(selected)));
        }
        return new QueryResultWrapper(result);
    }
}
