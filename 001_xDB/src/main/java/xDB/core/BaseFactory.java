package xDB.core;

/**
 * An XPath 1.0 expression: given its context (setContext or an alias), evaluate() gives its value.
 * <p>
 * Subclasses name the evaluation differently (evaluate, compute, create, createResult, execute,
 * evaluateNot); these call one another in a ring, so any of them reaches the one a subclass
 * overrides. The context fields have several names each, all set together: the environment
 * (environment, context, bindings, ...: an XPathContext), the context node (contextNode,
 * contextItem, state, focus), the position (contextPosition, configuration, options, args), the
 * context node set (contextSize, contextIterator, input, depth, flags: its size is last()) and
 * the root (rootNode, contextRoot, trace).
 */
public abstract class BaseFactory {

    protected XPathContext environment, context, bindings, evaluationContext, session, queryContext,
            dynamicContext, variables, functions, namespaces, nodeContext, contextVariables, info;

    protected DomNode contextNode, contextItem, state, focus;

    protected int contextPosition, configuration, options, args;

    protected NodeIterator2 contextSize, contextIterator, input, depth, flags;

    protected DomNode rootNode, contextRoot, trace;

    /** The type of the value (1 node set, 2 boolean, 3 string, 4 number), 5 when known only at run time. */
    private short type;

    private int ringEntry = -1;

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
        environment = context = bindings = evaluationContext = session = queryContext = dynamicContext = env;
        variables = functions = namespaces = nodeContext = contextVariables = info = env;
        contextNode = contextItem = state = focus = env.getFocusNode();
        contextPosition = configuration = options = args = env.getFocusPosition();
        contextSize = contextIterator = input = depth = flags = env.getFocusIterator();
        rootNode = contextRoot = trace = env.getFocusRoot();
    }

    public void initialize(Object a, Object b, Object c, Object d, Object e) {
        setContext(a, b, c, d, e);
    }

    public void prepare(Object a, Object b, Object c, Object d, Object e) {
        setContext(a, b, c, d, e);
    }

    public void test(Object a, Object b, Object c, Object d, Object e) {
        setContext(a, b, c, d, e);
    }

    /* ------------------------------------------------------------------
     *  Evaluation: evaluate, compute, create, createResult, execute, evaluateNot
     * ------------------------------------------------------------------ */

    public ExecutionResult evaluate() throws XPathException {
        return ring(0);
    }

    public ExecutionResult compute() throws XPathException {
        return ring(1);
    }

    public ExecutionResult create() throws XPathException {
        return ring(2);
    }

    public ExecutionResult createResult() throws XPathException {
        return ring(3);
    }

    public ExecutionResult execute() throws XPathException {
        return ring(4);
    }

    public ExecutionResult evaluateNot() throws XPathException {
        return ring(5);
    }

    private ExecutionResult ring(int from) {
        if (ringEntry == from)
            throw new XPathException(4, "EXPRESSION CANNOT BE EVALUATED", getClass().getName());
        boolean outer = ringEntry < 0;
        if (outer)
            ringEntry = from;
        try {
            switch ((from + 1) % 6) {
            case 0: return evaluate();
            case 1: return compute();
            case 2: return create();
            case 3: return createResult();
            case 4: return execute();
            default: return evaluateNot();
            }
        } finally {
            if (outer)
                ringEntry = -1;
        }
    }

    /* ------------------------------------------------------------------
     *  Type and Java methods
     * ------------------------------------------------------------------ */

    public short getType() {
        return type;
    }

    public void setType(short type) {
        this.type = type;
    }

    /** Loads the classes of the Java methods bound as functions. */
    protected DynamicContext.ClassResolver getClassResolver() {
        return new DynamicContext.ClassResolver();
    }
}
