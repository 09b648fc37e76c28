/*
 * Compiled XQuery module holding the body expression, declared variables and functions, imported
 * modules by namespace, and static settings. evaluate first builds a DynamicContext for this
 * module and, recursively, one for each imported module, all with the same session, parameters and
 * hooks, then evaluates the body in it. Updating modules drain the whole result and apply the
 * collected pending updates before returning; other modules return an iterator that wraps the
 * result sequence. getExternalFunctions gathers the external function declarations of this module
 * and all its imports.
 */
package xDB.core;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.minetra.query.interfaces.XQueryResolverIf;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.interfaces.IterableIterator;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.xml.namespace.QName;

public class XQueryModule {
    private final String moduleNamespace;
    private final String functionNamespace;
    private final Argument body;
    /**
     * Variable slot count handed to each DynamicContext.
     */
    private final int numVars;
    private final List<VariableDeclaration> declaredVars;
    private final List<FunctionDefinition> functionList;
    /**
     * Imported modules keyed by namespace; may be null, which evaluate and getExternalFunctions
     * treat as no imports.
     */
    private final Map<String, XQueryModule> importedModules;
    private final String baseURI;
    private final String defaultCollation;
    private final MinetraXQueryCompilerIf.RevalidationMode revalidation;
    private final QueryOptions settings;
    /**
     * Whether evaluate must drain the result and apply pending updates.
     */
    private final boolean modifying;
    private final boolean preserveTypes;
    private final boolean preserveNamespaces;
    private final MinetraXQueryCompilerIf.XMLVersion xmlVersion;
    private final String queryText;

    public XQueryModule(String moduleNamespace, String functionNamespace, Argument expr, int numVars, List<VariableDeclaration> declaredVars, List<FunctionDefinition> functionList, Map<String, XQueryModule> importedModules, String baseURI, String defaultCollation, boolean preserveTypes, boolean preserveNamespaces, QueryOptions settings, boolean modifying, MinetraXQueryCompilerIf.RevalidationMode revalidation, MinetraXQueryCompilerIf.XMLVersion xmlVersion, String queryText) {
        this.moduleNamespace = moduleNamespace;
        this.functionNamespace = functionNamespace;
        this.body = expr;
        this.numVars = numVars;
        this.declaredVars = declaredVars;
        this.functionList = functionList;
        this.importedModules = importedModules;
        this.baseURI = baseURI;
        this.defaultCollation = defaultCollation;
        this.preserveTypes = preserveTypes;
        this.preserveNamespaces = preserveNamespaces;
        this.settings = settings;
        this.modifying = modifying;
        this.revalidation = revalidation;
        this.xmlVersion = xmlVersion;
        this.queryText = queryText;
    }

    public IterableIterator<? extends MinetraXQueryValueIf> evaluate(DatabaseSession session, XmlNode context, Map<QName, List<?>> params, Map<QName, MinetraXQueryExtensionFunctionIf> externalFunctions, XmlDocument creationDoc, MinetraXQueryPolicyIf securityPolicy, Executor parallelExecutor, MinetraXQueryFilterIf documentFilter, int documentFilterSizeHint, MinetraXQueryExtensionFunctionIf highlighter, Map<String, TimingExpr.Timer> timers, Map<Integer, String> options, PrintWriter debugStream, Map<QName, PrintWriter> debugStreamsByOption, XQueryResolverIf resolver) {
        // Without a debug stream, output goes to standard output with auto-flush on each println.
        if (debugStream == null) {
            debugStream = new PrintWriter(new OutputStreamWriter(System.out), true);
        }
        // Settings are written to the debug stream before any context is built.
        this.settings.flushTo(debugStream);
        DynamicContext privateContext = this.createPrivateContext(session, context, params, externalFunctions, creationDoc, securityPolicy, parallelExecutor, documentFilter, documentFilterSizeHint, highlighter, timers, options, debugStream, debugStreamsByOption, resolver);
        ItemSequence result = this.body.evaluate(privateContext, true);
        if (this.modifying) {
            // updating queries are evaluated eagerly so the pending updates can be applied
            ArrayList<Item> values = new ArrayList<>();
            Item val = null;
            // nextItem returns null at the end; the sequence is drained fully, so every item has
            // been produced before the update list is applied.
            while ((val = result.nextItem()) != null) {
                values.add(val);
            }
            // Applies the update list gathered in the private context with this module's
            // revalidation mode; the caller then gets the buffered items rather than a live
            // sequence.
            ModificationTracker.applyUpdates(null, privateContext.getUpdateList(), this.revalidation, null);
            return IterableIteratorFactory.fromIterator(values.iterator());
        }
        // Read-only queries hand back the sequence wrapped, without buffering.
        return new ItemSequenceIterator(result);
    }

    /**
     * Builds the context for this module and, by recursion, for each import and its own imports.
     * All of them share the caller's session, parameters, policy, executor and streams, while base
     * URI, collation and similar settings come from each module itself.
     */
    private DynamicContext createPrivateContext(DatabaseSession session, XmlNode context, Map<QName, List<?>> params, Map<QName, MinetraXQueryExtensionFunctionIf> externalFunctions, XmlDocument creationDoc, MinetraXQueryPolicyIf securityPolicy, Executor parallelExecutor, MinetraXQueryFilterIf documentFilter, int documentFilterSizeHint, MinetraXQueryExtensionFunctionIf highlighter, Map<String, TimingExpr.Timer> timers, Map<Integer, String> options, PrintWriter debugStream, Map<QName, PrintWriter> debugStreamsByOption, XQueryResolverIf resolver) {
        DynamicContext privateContext = new DynamicContext(session, context, params, creationDoc, this.numVars, this.functionList, externalFunctions, this.declaredVars, this.baseURI, this.defaultCollation, this.preserveTypes, this.preserveNamespaces, securityPolicy, this.xmlVersion, parallelExecutor, documentFilter, documentFilterSizeHint, highlighter, this.queryText, timers, options, debugStream, debugStreamsByOption, resolver);
        if (this.importedModules != null) {
            for (String ns : this.importedModules.keySet()) {
                DynamicContext ip = this.importedModules.get(ns).createPrivateContext(session, context, params, externalFunctions, creationDoc, securityPolicy, parallelExecutor, documentFilter, documentFilterSizeHint, highlighter, timers, options, debugStream, debugStreamsByOption, resolver);
                // Each import's context is registered under its namespace in this module's
                // context.
                privateContext.addModuleContext(ns, ip);
            }
            // Building the imported contexts made the last of them current on this thread.
            QueryContextHolder.setCurrent(privateContext);
        }
        return privateContext;
    }

    /**
     * Returns the stored list itself, so changes made by a caller affect this module.
     */
    public List<VariableDeclaration> getDeclaredVars() {
        return this.declaredVars;
    }

    public List<FunctionDefinition> getFunctionList() {
        return this.functionList;
    }

    /**
     * Guava filter and concat build lazy views: this module's external functions come first, then
     * each import's in map iteration order, recursively. A module imported along two paths
     * contributes its functions twice.
     */
    public Iterator<FunctionDefinition> getExternalFunctions() {
        Predicate<FunctionDefinition> isExternal = new Predicate<FunctionDefinition>(){

            public boolean apply(FunctionDefinition input) {
                return input.isExternal();
            }
        };
        Iterator<FunctionDefinition> res = Iterators.filter(this.functionList.iterator(), isExternal);
        if (this.importedModules != null) {
            for (XQueryModule imported : this.importedModules.values()) {
                res = Iterators.concat(res, imported.getExternalFunctions());
            }
        }
        return res;
    }

    public String getModuleNamespace() {
        return this.moduleNamespace;
    }

    public boolean isModifying() {
        return this.modifying;
    }

    public Map<QName, String> getOptions() {
        return this.settings.getOptions();
    }
}
