package xDB.core;

import java.util.HashMap;
import java.util.Map;

/**
 * The environment of an XPath 1.0 or XPointer evaluation: the namespace prefixes, the Java
 * methods bound as functions, and the focus (context node, position, context node set and root)
 * that the expressions hand on to one another.
 */
public class XPathContext {

    private final Map<String, String> namespaces = new HashMap<String, String>();

    private final Map<String, String> methods = new HashMap<String, String>();

    private DomNode focusNode, focusRoot;

    private int focusPosition = 1;

    private NodeIterator2 focusIterator;

    /** Forgets the namespace prefixes and the focus; the bound methods stay. */
    public void reset() {
        namespaces.clear();
        focusNode = focusRoot = null;
        focusPosition = 1;
        focusIterator = null;
    }

    public void addNamespace(String prefix, String namespaceURI) {
        namespaces.put(prefix, namespaceURI);
    }

    /** The namespace URI bound to a prefix, or null. */
    public String getNamespaceURI(String prefix) {
        return namespaces.get(prefix);
    }

    /** Binds a function name to the class whose public static method of that name it calls. */
    public void addMethod(String methodName, String className) {
        methods.put(methodName, className);
    }

    /** The class a function name is bound to, or null. */
    public String getClassName(String methodName) {
        return methods.get(methodName);
    }

    /** Sets the focus an evaluation starts with. */
    public void setFocus(DomNode node, DomNode root) {
        focusNode = node;
        focusRoot = root;
        focusPosition = 1;
        focusIterator = new SingleNodeSequence(node);
    }

    public DomNode getFocusNode() {
        return focusNode;
    }

    public DomNode getFocusRoot() {
        return focusRoot;
    }

    public int getFocusPosition() {
        return focusPosition;
    }

    public NodeIterator2 getFocusIterator() {
        return focusIterator;
    }

    /**
     * Sorts the values a context setter is given by their kind: the environment, the context node
     * and after it the root, the position, the context node set. What is missing comes from the
     * environment's focus, which then becomes the given one. Returns the environment (own, if no
     * other is given).
     */
    static XPathContext focus(XPathContext own, Object... values) {
        XPathContext env = own;
        DomNode node = null, root = null;
        Number position = null;
        NodeIterator2 iterator = null;
        for (Object v : values) {
            if (v instanceof XPathContext)
                env = (XPathContext) v;
            else if (v instanceof DomNode) {
                if (node == null)
                    node = (DomNode) v;
                else
                    root = (DomNode) v;
            } else if (v instanceof Number)
                position = (Number) v;
            else if (v instanceof NodeIterator2)
                iterator = (NodeIterator2) v;
        }
        if (env == null)
            env = new XPathContext();
        if (node != null)
            env.focusNode = node;
        if (root != null)
            env.focusRoot = root;
        if (position != null)
            env.focusPosition = position.intValue();
        if (iterator != null)
            env.focusIterator = iterator;
        return env;
    }
}
