/*
 * Compiles a query string into a module once and evaluates that module any number of times. Each
 * execute or executeOn call wraps this object in a new XQueryQuery, bound to a session given
 * directly or taken from a context node. run evaluates the module with the settings' extension
 * functions, the recognised options, and the current security policy, resolver and highlighter.
 * The three setters only replace fields that run reads at each call, so a change affects every
 * later evaluation.
 */
package xDB.core;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.query.interfaces.MinetraPreparedQueryIf;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.query.interfaces.XQueryResolverIf;
import com.minetra.util.interfaces.IterableIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * A query compiled by XQueryCompiler.prepareQuery. It is compiled at once, in the session that
 * prepares it; it may run in other sessions, which its context node (or the session given) names.
 */
public final class PreparedXQuery implements MinetraPreparedQueryIf {
    /**
     * Kept for run, which takes the extension functions from it, and for getExternalVariableNames,
     * which adds its variable names.
     */
    private final XQueryCompiler.StaticXQuerySettings settings;
    private final XQueryModule module;
    /**
     * These two start from the settings, but the setters can replace them after compilation.
     */
    private MinetraXQueryPolicyIf securityPolicy;
    private XQueryResolverIf resolver;
    private MinetraXQueryExtensionFunctionIf highlighter;

    public PreparedXQuery(String query, Session2 session, XQueryCompiler.StaticXQuerySettings settings) {
        this.settings = settings;
        this.securityPolicy = settings.getSecurityPolicy();
        this.resolver = settings.getResolver();
        // With no session, or a session without a database, the importer gets a null root.
        LibraryNode root = session == null || session.getDatabase() == null ? null : session.getDatabase().getRoot();
        // The query is parsed only here, so every later run evaluates this same module.
        module = XQueryModuleParser.parse(query, XQueryModuleParser.importer(new ModuleImporter(root, settings, true)),
                null, settings, session);
    }

    public IterableIterator<? extends MinetraXQueryValueIf> execute(MinetraSessionIf session) {
        return createQuery(session).execute();
    }

    public IterableIterator<? extends MinetraXQueryValueIf> execute(MinetraSessionIf session, MinetraDocumentIf document) {
        MinetraXQueryQueryIf query = createQuery(session);
        // The document becomes the context node of the new query.
        query.setContextNode(document);
        return query.execute();
    }

    public IterableIterator<? extends MinetraXQueryValueIf> executeOn(MinetraNodeIf node) {
        return createQuery(node).execute();
    }

    public IterableIterator<? extends MinetraXQueryValueIf> executeOn(MinetraNodeIf node, MinetraDocumentIf document) {
        // Unlike execute(session, document), the document goes to the XQueryQuery constructor and
        // the node is the context node. The casts mean node and document must be this library's
        // DomNodeBase and XmlDocument, or a ClassCastException is thrown.
        return new XQueryQuery(this, ((DomNodeBase) node).getInternalSession(), node, (XmlDocument) document).execute();
    }

    public MinetraXQueryQueryIf createQuery(MinetraSessionIf session) {
        return new XQueryQuery(this, (Session2) session, null, null);
    }

    public MinetraXQueryQueryIf createQuery(MinetraNodeIf contextNode) {
        // The session is taken from the context node itself, so the node's session decides where
        // the query runs.
        return new XQueryQuery(this, ((DomNodeBase) contextNode).getInternalSession(), contextNode, null);
    }

    /** The external variables: those the query declares and those the compiler's settings add. */
    public List<QName> getExternalVariableNames() {
        // The query's own external declarations come first, in module order, then the settings'
        // names not already listed. For example, declared $a, $b and settings $b, $c give [a, b,
        // c].
        List<QName> names = new ArrayList<QName>();
        for (VariableDeclaration var : module.getDeclaredVars())
            if (var.isExternal())
                names.add(var.getName());
        for (QName name : settings.getVariables())
            if (!names.contains(name))
                names.add(name);
        return names;
    }

    public List<QName> getExternalFunctionNames() {
        List<QName> names = new ArrayList<QName>();
        for (FunctionDefinition function : module.getFunctionList())
            if (function.isExternal())
                names.add(((DeclaredFunction) function).getName());
        return names;
    }

    public Map<QName, String> getOptions() {
        return module.getOptions();
    }

    public void setSecurityPolicy(MinetraXQueryPolicyIf policy) {
        securityPolicy = policy;
    }

    public void setResolver(XQueryResolverIf resolver) {
        this.resolver = resolver;
    }

    public void setHighlighter(MinetraXQueryExtensionFunctionIf highlighter) {
        this.highlighter = highlighter;
    }

    /** Runs the module with a context node (or none), the variables bound, the settings' functions and options, and the document filter (or none). */
    IterableIterator<? extends MinetraXQueryValueIf> run(Session2 session, MinetraNodeIf contextNode, XmlDocument creationDocument,
            Map<QName, List<?>> variables, MinetraXQueryFilterIf filter) {
        // Functions are keyed by name alone and the arity in each triple is not used. A later
        // entry with the same name replaces an earlier one.
        Map<QName, MinetraXQueryExtensionFunctionIf> functions = new HashMap<QName, MinetraXQueryExtensionFunctionIf>();
        for (Triple<QName, Integer, MinetraXQueryExtensionFunctionIf> function : settings.getFunctions())
            functions.put(function.first, function.third);
        Map<Integer, String> options = new HashMap<Integer, String>();
        // Only options whose name QueryOptions.typeOf maps to a type reach evaluation. Other
        // options are dropped here but getOptions still reports them.
        for (Map.Entry<QName, String> option : module.getOptions().entrySet()) {
            Integer type = QueryOptions.typeOf(option.getKey());
            if (type != null)
                options.put(type, option.getValue());
        }
        return module.evaluate((DatabaseSession) session, (XmlNode) contextNode, variables, functions, creationDocument,
                securityPolicy, null, filter, 0, highlighter, null, options, null, null, resolver);
    }
}
