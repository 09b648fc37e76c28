package xDB.core;

/**
 * A node set of XPath 1.0 and XPointer, read as an iterator in document order: the steps, paths
 * and filters of a location path. Its context (environment, context node, position, context node
 * set and root) is set by setContext or one of its aliases before it is started.
 * <p>
 * Subclasses name their methods differently: one starts with first(), another with firstItem()
 * or moveToFirst(), one steps with next(), another with nextItem() or advanceToNext(). The
 * methods of each family call one another in a ring, so calling any of them reaches the one a
 * subclass overrides: first() (or nextFiltered(), getFirstNode(), ...) starts, nextNode() (or
 * next(), advanceFiltered(), ...) steps; a few subclasses start again in next(), so nextNode()
 * is the one to step with. getIndex() is the position of the current node on its axis: on a
 * reverse axis it counts down while the nodes come in document order.
 */
public abstract class NodeIterator2 implements NodeSequence {

    /** The environment: namespaces, method bindings and the focus of the evaluation. */
    protected XPathContext environment, context, nodeContext;

    /** The context node; node is it as a stored node (null for a point or range). */
    protected DomNode contextNode, state, source;

    protected XmlNode node;

    /** The root node of the evaluation: absolute paths start there, axes stop there. */
    protected DomNode rootNode, root, trace;

    /** The context position, and the node set the context node was taken from. */
    protected int contextPosition, options;

    protected NodeIterator2 contextIterator, depth;

    /** The current node. */
    protected DomNode currentNode, current;

    /** Positions of the current node, each subclass counting in one of them. */
    protected int position, matchCount, elementCount, count, currentPosition;

    /** The number of nodes, -1 until it is counted in this context. */
    protected int size = -1;

    /** Whether the nodes come in document order, each once. */
    protected boolean ordered = true;

    /** The position counted by the ring when no subclass counter is used. */
    private int index;

    private int firstEntry = -1, nextEntry = -1, copyEntry = -1;

    /* ------------------------------------------------------------------
     *  Context
     * ------------------------------------------------------------------ */

    /**
     * Sets the context. The values may come in any order: the environment (XPathContext), the
     * context node and then the root (DomNode), the position (a number) and the context node set
     * (NodeIterator2); what is not given is taken from the environment's current focus.
     */
    public void setContext(Object a, Object b, Object c, Object d, Object e) {
        XPathContext env = XPathContext.focus(environment, a, b, c, d, e);
        environment = context = nodeContext = env;
        contextNode = state = source = env.getFocusNode();
        node = contextNode instanceof XmlNode ? (XmlNode) contextNode : null;
        rootNode = root = trace = env.getFocusRoot();
        contextPosition = options = env.getFocusPosition();
        contextIterator = depth = env.getFocusIterator();
        size = -1;
        position = matchCount = elementCount = count = currentPosition = index = 0;
        currentNode = current = null;
    }

    public void initialize(Object a, Object b, Object c, Object d, Object e) {
        setContext(a, b, c, d, e);
    }

    public void initContext(Object a, Object b, Object c, Object d, Object e) {
        setContext(a, b, c, d, e);
    }

    /** Passes this node set's context on to another one. */
    protected void passContext(NodeIterator2 other) {
        other.setContext(environment, contextNode, contextPosition, contextIterator, rootNode);
    }

    /* ------------------------------------------------------------------
     *  Starting: first, firstNode, firstItem, moveToFirst
     * ------------------------------------------------------------------ */

    public DomNode first() throws XPathException {
        return firstRing(0);
    }

    public DomNode firstNode() throws XPathException {
        return firstRing(1);
    }

    public DomNode firstItem() throws XPathException {
        return firstRing(2);
    }

    public DomNode moveToFirst() throws XPathException {
        return firstRing(3);
    }

    private DomNode firstRing(int from) {
        if (firstEntry == from)
            return null;
        boolean outer = firstEntry < 0;
        if (outer)
            firstEntry = from;
        try {
            DomNode n;
            switch ((from + 1) % 4) {
            case 0: n = first(); break;
            case 1: n = firstNode(); break;
            case 2: n = firstItem(); break;
            default: n = moveToFirst(); break;
            }
            if (outer)
                index = n == null ? 0 : 1;
            return n;
        } finally {
            if (outer)
                firstEntry = -1;
        }
    }

    public DomNode getFirstNode() throws XPathException {
        return first();
    }

    public DomNode nextFiltered() throws XPathException {
        return first();
    }

    public DomNode firstElement() throws XPathException {
        return first();
    }

    public DomNode start() throws XPathException {
        return first();
    }

    public DomNode restart() throws XPathException {
        return first();
    }

    public DomNode resetFirstNode() throws XPathException {
        return first();
    }

    public DomNode firstMatch() throws XPathException {
        return first();
    }

    /* ------------------------------------------------------------------
     *  Stepping: next, nextNode, nextItem, nextElement, moveToNext, advanceFiltered,
     *  advanceToNext, current
     * ------------------------------------------------------------------ */

    public DomNode next() throws XPathException {
        return nextRing(0);
    }

    public DomNode nextNode() throws XPathException {
        return nextRing(1);
    }

    public DomNode nextItem() throws XPathException {
        return nextRing(2);
    }

    public DomNode nextElement() throws XPathException {
        return nextRing(3);
    }

    public DomNode moveToNext() throws XPathException {
        return nextRing(4);
    }

    public DomNode advanceFiltered() throws XPathException {
        return nextRing(5);
    }

    public DomNode advanceToNext() throws XPathException {
        return nextRing(6);
    }

    public DomNode current() throws XPathException {
        return nextRing(7);
    }

    private DomNode nextRing(int from) {
        if (nextEntry == from)
            return null;
        boolean outer = nextEntry < 0;
        if (outer)
            nextEntry = from;
        try {
            DomNode n;
            switch ((from + 1) % 8) {
            case 0: n = next(); break;
            case 1: n = nextNode(); break;
            case 2: n = nextItem(); break;
            case 3: n = nextElement(); break;
            case 4: n = moveToNext(); break;
            case 5: n = advanceFiltered(); break;
            case 6: n = advanceToNext(); break;
            default: n = current(); break;
            }
            if (outer && n != null)
                index++;
            return n;
        } finally {
            if (outer)
                nextEntry = -1;
        }
    }

    /* ------------------------------------------------------------------
     *  Copying: duplicate, copy, newInstance (a new node set over the same steps, without context)
     * ------------------------------------------------------------------ */

    public NodeIterator2 duplicate() throws XPathException {
        return copyRing(0);
    }

    public NodeIterator2 copy() throws XPathException {
        return copyRing(1);
    }

    public NodeIterator2 newInstance() throws XPathException {
        return copyRing(2);
    }

    private NodeIterator2 copyRing(int from) {
        if (copyEntry == from)
            return null;
        boolean outer = copyEntry < 0;
        if (outer)
            copyEntry = from;
        try {
            switch ((from + 1) % 3) {
            case 0: return duplicate();
            case 1: return copy();
            default: return newInstance();
            }
        } finally {
            if (outer)
                copyEntry = -1;
        }
    }

    /* ------------------------------------------------------------------
     *  Size, position, order
     * ------------------------------------------------------------------ */

    /** The position of the current node on its axis (1 for the first), 0 without one. */
    public int getIndex() {
        int[] counters = { position, matchCount, elementCount, count, currentPosition };
        for (int c : counters)
            if (c != 0)
                return c;
        return index;
    }

    /** The number of nodes, counted on a copy in the same context. */
    public int getSize() throws XPathException {
        if (size != -1)
            return size;
        NodeIterator2 copy = duplicate();
        passContext(copy);
        size = 0;
        for (DomNode n = copy.first(); n != null; n = copy.nextNode())
            size++;
        return size;
    }

    /** The last node in document order. */
    public DomNode last() throws XPathException {
        DomNode last = null;
        for (DomNode n = first(); n != null; n = nextNode())
            last = n;
        return last;
    }

    public boolean isOrdered() {
        return ordered;
    }
}
