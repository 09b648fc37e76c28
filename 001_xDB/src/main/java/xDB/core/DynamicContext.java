package xDB.core;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.DefaultMinetraXQueryPolicy;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;
import com.minetra.query.interfaces.XQueryResolverIf;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

/**
 * The dynamic context of one evaluation of a query. XQueryModule creates the module context with
 * everything the query was run with; child contexts (createChildContext, BindingContexts) share
 * all of it except the variable frame, which each copies, and the namespaces in scope.
 */
public class DynamicContext
{
    /** What every context of one evaluation shares. */
    private static final class Shared
    {
        DatabaseSession session;
        XmlNode contextNode;
        Map<QName, List<?>> params;
        XmlDocument creationDoc;
        DocumentNode temporaryDocument;
        MinetraXQueryPolicyIf policy;
        MinetraXQueryExtensionFunctionIf highlighter;
        Map<String, TimingExpr.Timer> timers;
        Map<Integer, String> options;
        PrintWriter debug;
        Map<QName, PrintWriter> debugByOption;
        StaticContext staticContext;
        boolean preserveTypes;
        final PendingUpdateList updates = new PendingUpdateList();
        final Map<URL, DocumentNode> urlCache = new HashMap<URL, DocumentNode>();
        final Map<String, DynamicContext> modules = new HashMap<String, DynamicContext>();
        final List<String> terms = new ArrayList<String>();
        final long now = System.currentTimeMillis();
        Integer implicitTimeZoneSeconds;
    }

    private final Shared shared;
    private final DynamicContext module;
    private Object[] frame;
    private QueryScopes.Scope scope;

    public DynamicContext(DatabaseSession session, XmlNode context, Map<QName, List<?>> params,
            XmlDocument creationDoc, int numVars, List<FunctionDefinition> functions,
            Map<QName, MinetraXQueryExtensionFunctionIf> externalFunctions, List<VariableDeclaration> declaredVars,
            String baseURI, String defaultCollation, boolean preserveTypes, boolean preserveNamespaces,
            MinetraXQueryPolicyIf policy, MinetraXQueryCompilerIf.XMLVersion xmlVersion, Executor executor,
            MinetraXQueryFilterIf filter, int filterSizeHint, MinetraXQueryExtensionFunctionIf highlighter,
            String queryText, Map<String, TimingExpr.Timer> timers, Map<Integer, String> options, PrintWriter debug,
            Map<QName, PrintWriter> debugByOption, XQueryResolverIf resolver)
    {
        shared = new Shared();
        shared.session = session;
        shared.contextNode = context;
        shared.params = params == null ? Collections.<QName, List<?>>emptyMap() : params;
        shared.creationDoc = creationDoc;
        shared.preserveTypes = preserveTypes;
        shared.policy = policy == null ? new DefaultMinetraXQueryPolicy(true) : policy;
        shared.highlighter = highlighter;
        shared.timers = timers;
        shared.options = options == null ? Collections.<Integer, String>emptyMap() : options;
        shared.debug = debug;
        shared.debugByOption = debugByOption;
        shared.staticContext = new StaticContext(baseURI, defaultCollation, null, resolver);
        shared.staticContext.setFilter(filter, filterSizeHint);
        module = this;
        frame = new Object[Math.max(numVars, 0)];
        QueryContextHolder.setCurrent(this);
    }

    private DynamicContext(DynamicContext parent, Object[] frame)
    {
        this.shared = parent.shared;
        this.module = parent.module;
        this.frame = frame;
        this.scope = parent.scope;
    }

    // ---- contexts

    /** A context with a copy of this one's variables; setting a variable there leaves this one alone. */
    public DynamicContext createChildContext()
    {
        return new DynamicContext(this, frame.clone());
    }

    /** A context for a function body: the frame holds the bindings. */
    DynamicContext createFunctionContext(Object[] functionFrame)
    {
        return new DynamicContext(this, functionFrame);
    }

    /** The context of the main module of this evaluation. */
    public DynamicContext getModuleContext()
    {
        return module;
    }

    /** The context of an imported library module (null: the main module). */
    public DynamicContext getModuleContext(String moduleNamespace)
    {
        if (moduleNamespace == null)
            return module;
        DynamicContext imported = shared.modules.get(moduleNamespace);
        return imported == null ? module : imported;
    }

    public void addModuleContext(String moduleNamespace, DynamicContext context)
    {
        shared.modules.put(moduleNamespace, context);
    }

    /** The context functions of the module with that namespace run in. */
    public DynamicContext withNamespace(String moduleNamespace)
    {
        return getModuleContext(moduleNamespace);
    }

    /** Sets the namespaces in scope for the built-in function about to be called. */
    public void enterScope(QueryScopes.Scope newScope)
    {
        scope = newScope;
    }

    /**
     * Around the reading of an external variable. Variables live in the frame of this context
     * (BindingContexts and createChildContext give each scope its own), so there is no frame stack
     * to move.
     */
    public void enterFrame(int slot)
    {
    }

    public void leaveFrame(int slot)
    {
    }

    // ---- variables

    /** The value in the slot: an Item, a Bindable, or null when unset. */
    public Object getVariable(int slot)
    {
        return frame[slot];
    }

    /** Sets a slot to an Item, a Bindable or an ItemSequence (which is buffered). */
    public void setVariable(int slot, Object value)
    {
        if (slot >= frame.length)
            frame = java.util.Arrays.copyOf(frame, slot + 1);
        if (value instanceof ItemSequence && !(value instanceof Bindable))
            value = new BufferedSequence((ItemSequence) value);
        frame[slot] = value;
    }

    /** The items bound to an external variable, or null when the query was not given it. */
    public Iterator<?> getExternalVariable(QName name)
    {
        List<?> values = shared.params.get(name);
        return values == null ? null : values.iterator();
    }

    // ---- context item, session, documents

    public Session2 getSession()
    {
        return shared.session;
    }

    public Session2 session()
    {
        return getSession();
    }

    public StaticContext getStaticContext()
    {
        return shared.staticContext;
    }

    public StaticContext staticContext()
    {
        return getStaticContext();
    }

    /**
     * The library child the query runs on: the context item when it is a library, document or
     * blob, else the document of the context node. XPDY0002 when the query has no context item.
     */
    public ContextNode getContextItem()
    {
        XmlNode node = shared.contextNode;
        if (node == null)
            throw new MinetraXQueryErrorException(null, "XPDY0002", "The context item is not defined");
        if (node instanceof ContextNode)
            return (ContextNode) node;
        return ((DomNodeBase) node).getDocument();
    }

    public ContextNode contextItem()
    {
        return getContextItem();
    }

    /** The context node as the query was given it (any node), or null. */
    public XmlNode getContextNode()
    {
        return shared.contextNode;
    }

    /** The library of the context item (the item itself when it is one). */
    public LibraryNode getLibrary()
    {
        ContextNode node = getContextItem();
        if (node.getNodeType() == 201)
            return (LibraryNode) node;
        return node.getOwnerLibrary();
    }

    /** The document constructed nodes are created in: the creation document, else a temporary one. */
    public DocumentNode getDocument()
    {
        if (shared.creationDoc != null)
            return (DocumentNode) shared.creationDoc;
        if (shared.temporaryDocument == null)
        {
            shared.temporaryDocument = getSession().createTemporaryDocument();
            // the base URI of the nodes constructed in it
            shared.temporaryDocument.setDocumentURI(shared.staticContext.getBaseURI());
        }
        return shared.temporaryDocument;
    }

    public MinetraNodeIf getResolverContext()
    {
        return (MinetraNodeIf) shared.contextNode;
    }

    public Map<URL, DocumentNode> getUrlCache()
    {
        return shared.urlCache;
    }

    public boolean isPreserveTypes()
    {
        return shared.preserveTypes;
    }

    // ---- updates

    public void addModification(Modification modification, ExpressionInfo info)
    {
        shared.updates.add(modification);
    }

    public void addPendingUpdate(Modification modification, ExpressionInfo info)
    {
        addModification(modification, info);
    }

    public PendingUpdateList getUpdateList()
    {
        return shared.updates;
    }

    /** Whether the query has queued updates. */
    public boolean isUpdating()
    {
        return !shared.updates.isEmpty();
    }

    public boolean isScoring()
    {
        return false;
    }

    // ---- time

    /** The implicit time zone as an xs:dayTimeDuration: the option, else the JVM's zone now. */
    public String getImplicitTimeZone()
    {
        String tz = getSettingValue(QueryOptions.Setting.IMPLICIT_TIMEZONE);
        if (tz != null)
            return tz;
        int offset = TimeZone.getDefault().getOffset(shared.now) / 1000;
        return new StringItem(0, 0, 0, offset, 0).toString();
    }

    /** The implicit time zone in seconds, read once for the evaluation (its options and now are fixed). */
    int getImplicitTimeZoneSeconds()
    {
        if (shared.implicitTimeZoneSeconds == null)
            shared.implicitTimeZoneSeconds = (int) new StringItem(getImplicitTimeZone()).getTotalSeconds();
        return shared.implicitTimeZoneSeconds;
    }

    /** The query's current date and time (fixed for the evaluation) in the given time zone. */
    public GregorianCalendar getCurrentDateTime(String timeZone)
    {
        int seconds = timeZone == null ? getImplicitTimeZoneSeconds() : (int) new StringItem(timeZone).getTotalSeconds();
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(seconds)));
        calendar.setTimeInMillis(shared.now);
        return calendar;
    }

    public GregorianCalendar getCalendar(String timeZone)
    {
        return getCurrentDateTime(timeZone);
    }

    public GregorianCalendar toCalendar(GregorianCalendar calendar)
    {
        return calendar;
    }

    // ---- services

    public MinetraXQueryPolicyIf getSecurityPolicy()
    {
        return shared.policy;
    }

    public MinetraXQueryPolicyIf getUrlPolicy()
    {
        return shared.policy;
    }

    public ClassResolver getClassResolver()
    {
        return new ClassResolver();
    }

    /** Where the classes of full-text analyzers and similarities are loaded from. */
    public ClassResolver getConfig()
    {
        return getClassResolver();
    }

    public DocumentResolver getResolver()
    {
        return new DocumentResolver();
    }

    /** The namespaces in scope where the current built-in function was called. */
    public NamespaceContext getNamespaceResolver()
    {
        return scope == null ? new QueryScopes.Scope(null) : scope;
    }

    public QueryContextHolder getQueryContext()
    {
        return new QueryContextHolder(this);
    }

    MinetraXQueryExtensionFunctionIf getHighlighter()
    {
        return shared.highlighter;
    }

    /** The search terms the full-text expressions found, for minetra:highlight. */
    public List<String> getHighlightTokens()
    {
        return shared.terms;
    }

    public void addTerm(String term)
    {
        // the query binds its terms again for each item it matches
        if (!shared.terms.contains(term))
            shared.terms.add(term);
    }

    public void registerTimer(String label, TimingExpr.Timer timer)
    {
        if (shared.timers != null)
            shared.timers.put(label, timer);
    }

    /** The value the query was given for an option (QueryOptions.Setting codes), or null. */
    public String getSettingValue(int type)
    {
        return shared.options.get(type);
    }

    public PrintWriter getDebugWriter(QName option)
    {
        if (shared.debugByOption != null && option != null && shared.debugByOption.get(option) != null)
            return shared.debugByOption.get(option);
        if (shared.debug == null)
            shared.debug = new PrintWriter(new OutputStreamWriter(System.out), true);
        return shared.debug;
    }

    /** Loads the classes minetra:java names. */
    public static class ClassResolver
    {
        public Class<?> classForName(String name) throws ClassNotFoundException
        {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            return loader == null ? Class.forName(name) : Class.forName(name, true, loader);
        }
    }

    /** Resolves a reference to a stored document, as fn:doc does. */
    public class DocumentResolver
    {
        /**
         * The (first) document fn:doc, or fn:collection when isDoc is false, gives for the path;
         * with mustExist false, null instead of the error when there is none.
         */
        public Item resolve(String path, boolean isDoc, boolean mustExist)
        {
            final Item uri = new StringValue(path);
            QName name = new QName("http://www.w3.org/2005/xpath-functions", isDoc ? "doc" : "collection");
            ExpressionInfo info = new ExpressionInfo(staticContext(), null, null, 0, 0, name);
            Argument argument = new Argument(info)
            {
                @Override
                public ItemSequence evaluate(DynamicContext context, boolean ordered)
                {
                    return ResultFactory.single(info, uri);
                }
            };
            try
            {
                return FunctionTable.lookup(name, 1).call(info, DynamicContext.this, true, new Argument[] { argument }).nextItem();
            }
            catch (MinetraXQueryErrorException e)
            {
                if (mustExist)
                    throw e;
                return null;
            }
        }
    }
}
