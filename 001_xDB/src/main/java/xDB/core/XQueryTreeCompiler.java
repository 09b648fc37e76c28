/*
 * Compiles a parsed module in three phases. compile first walks the prolog once, recording
 * namespaces, setters, options and imports and declaring every function, so calls can be resolved
 * before any body is compiled. It then compiles the prolog variables and the main body in the
 * module frame, and last each function body in a frame of its own. Expressions go through
 * compileExpr, which threads a tail flag and records an order property for each Argument; path and
 * step compilation read that property to decide whether to sort. Paths that fit a restricted
 * pattern are handed to the index-pattern optimizer instead.
 */
package xDB.core;

import static xDB.core.AstTypes.*;

import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Turns the syntax tree of a module (see AstTypes) into the runtime's Argument tree and an
 * XQueryModule. It keeps the static context: the namespaces in scope (xml, xs, xsi, fn, local and
 * minetra are predeclared, then the compiler's settings, then the prolog and the namespace
 * attributes of direct constructors), the prolog's settings, the variables' frame slots and the
 * functions: user functions, the settings' external functions, Java modules, imported modules,
 * the core functions of CoreFunctionCall and the built-ins of FunctionTable.
 * <p>
 * Frames: a module's frame holds its prolog variables, the context item (slot 0) and the local
 * variables of its body; a function's frame holds its parameters in slots 0..n-1 (as
 * UserFunctionCall binds them) and its local variables. XQueryParser numbers the slots of function
 * frames from 1, so they are shifted by one here. Slots the parser left unnumbered (the focus
 * position of position(), the size of last()) are added after the parser's.
 */
final class XQueryTreeCompiler {
    static final String FN = "http://www.w3.org/2005/xpath-functions";
    static final String XS = "http://www.w3.org/2001/XMLSchema";

    private final XQueryModuleParser.Importer importer;
    private final String location;
    private final XQueryCompiler.StaticXQuerySettings settings;
    private final String queryText;

    /**
     * resolve and namespace read this map; directElement swaps in a copy while it compiles an
     * element that has namespace attributes and restores the outer map afterwards.
     */
    private Map<String, String> namespaces = new HashMap<String, String>();
    private String defaultElementNamespace = "";
    private String defaultFunctionNamespace = FN;
    private String baseURI;
    private String defaultCollation;
    private boolean boundarySpaceStrip;
    private boolean constructionPreserve;
    private boolean copyNamespacesPreserve = true;
    private boolean emptyLeast;
    private final QueryOptions options = new QueryOptions();
    private StaticContext staticContext;
    /**
     * Set when the module compiles an update expression or calls an updating function; it is
     * passed to XQueryModule.
     */
    private boolean updating;

    /**
     * The module's context item and its position: references to the first compile to
     * VariableRef(-1), and references to the second compile to the literal 1.
     */
    private VarDecl moduleFocus;
    private VarDecl modulePosition;
    private String moduleNamespace;
    /** The prolog variables of this module. */
    private final Map<VarDecl, VariableDeclaration> globals = new HashMap<VarDecl, VariableDeclaration>();
    /**
     * Prolog variables in declaration order, followed by any settings-declared external variables
     * that are added when they are first referenced.
     */
    private final List<VariableDeclaration> declaredVars = new ArrayList<VariableDeclaration>();
    /** The variables whose binding has been compiled. */
    private final Set<VarDecl> bound = new HashSet<VarDecl>();
    /**
     * Slots of both the module frame and the function frames; function parameters are put here
     * explicitly, and other variables are put here by slot().
     */
    private final Map<VarDecl, Integer> slots = new HashMap<VarDecl, Integer>();
    /** The slot that holds the size of a focus, for last(). */
    private final Map<VarDecl, Integer> lastSlots = new HashMap<VarDecl, Integer>();
    /**
     * Tells slot() to shift parser indices down by one, as function frames need.
     */
    private boolean inFunction;
    /**
     * Next free slot for variables the parser left unnumbered and for last() sizes; compile sets
     * it for the module frame and compileFunction resets it for each function.
     */
    private int nextSlot;
    /** True while compiling an expression whose items are the result of the function body. */
    private boolean tail;

    /** User functions of this module and of the imported modules, by name and arity. */
    private final Map<String, UserFunctionDefinition> userFunctions = new LinkedHashMap<String, UserFunctionDefinition>();
    /**
     * Definitions that came from imported modules; calls to them get the imported flag on
     * UserFunctionCall and are never turned into tail calls.
     */
    private final Set<UserFunctionDefinition> importedFunctions = new HashSet<UserFunctionDefinition>();
    private final Map<String, XQueryModule> importedModules = new LinkedHashMap<String, XQueryModule>();
    private final Map<String, JavaModuleBinder> javaModules = new HashMap<String, JavaModuleBinder>();

    /** Schema imports (namespace to location hints), loaded into the catalog of schemaSession's root. */
    private final Map<String, List<String>> schemaImports = new LinkedHashMap<String, List<String>>();
    /**
     * Position of the first schema import, passed to the registry.
     */
    private ExpressionInfo schemaInfo;
    /**
     * May be null, in which case the schema registry gets no database root.
     */
    Session2 schemaSession;
    private XmlSchemaRegistry schemaRegistry;

    /** Order properties of compiled expressions: see order(). */
    private static final int UNKNOWN = 0, DISJOINT = 1, SINGLE = 2;
    /**
     * Keyed by identity because the order belongs to the Argument instance; expressions that were
     * never recorded read back as UNKNOWN.
     */
    private final Map<Argument, Integer> orders = new IdentityHashMap<Argument, Integer>();

    XQueryTreeCompiler(XQueryModuleParser.Importer importer, String location, XQueryCompiler.StaticXQuerySettings settings, String queryText) {
        this.importer = importer;
        this.location = location;
        this.settings = settings;
        this.queryText = queryText;
        // Settings go in after the predeclared prefixes, so a setting for the same prefix wins,
        // and prolog declarations later override both.
        namespaces.putAll(QueryScopes.Scope.PREDECLARED);
        namespaces.putAll(settings.getNamespaces());
        baseURI = settings.getBaseURI();
        defaultCollation = settings.getDefaultCollation();
        boundarySpaceStrip = settings.isBoundarySpacePolicyStrip();
        constructionPreserve = settings.isConstructionModePreserve();
        emptyLeast = settings.isEmptyOrdersLeast2();
        for (Map.Entry<QName, String> option : settings.getOptions().entrySet())
            options.set(option.getKey(), option.getValue());
    }

    XQueryModule compile(AstNode module) {
        // The parser attaches the context item and position variables to the module node itself.
        moduleFocus = module.varDecl;
        modulePosition = module.positionalVar;
        // A library module binds its own prefix to its target namespace so its declarations can
        // use that prefix.
        if (module.getType() == LIBRARY_MODULE) {
            moduleNamespace = module.value;
            namespaces.put(module.text, module.value);
        }
        AstNode prolog = module.getChild(0);
        // Built before the prolog walk so that info() has a context for errors raised there; it is
        // rebuilt after the walk with the final base URI, collation and namespaces.
        staticContext = new StaticContext(baseURI, defaultCollation, namespaces, settings.getResolver());
        List<AstNode> functions = new ArrayList<AstNode>();
        List<AstNode> variables = new ArrayList<AstNode>();
        // Functions are only declared in this pass, and variables are collected; their bodies and
        // initializers are compiled after every declaration is known.
        for (AstNode decl : prolog) {
            switch (decl.getType()) {
            case DECL_NAMESPACE:
                // Redeclaring xml or xmlns raises XQST0070 before the map is touched.
                if (decl.text.equals("xml") || decl.text.equals("xmlns"))
                    throw error(decl, "XQST0070", "The prefix " + decl.text + " cannot be redeclared");
                namespaces.put(decl.text, decl.value);
                break;
            case DECL_DEFAULT_NAMESPACE:
                if (decl.text.equals("element"))
                    defaultElementNamespace = decl.value;
                else
                    defaultFunctionNamespace = decl.value;
                break;
            case DECL_SETTER:
                setter(decl);
                break;
            case IMPORT_SCHEMA:
                // The policy sees the target namespace and the first location hint, or null when
                // the import gives no hint.
                if (!settings.getSecurityPolicy().allowSchemaImport(decl.value,
                        decl.getChildCount() > 0 ? decl.getChild(0).text : null))
                    throw new MinetraXQuerySecurityException(info(decl), "XQST0059", "Query not allowed to import schema " + decl.value);
                if (decl.text != null)
                    namespaces.put(decl.text, decl.value);
                else if (decl.flags == AstNode.DEFAULT_ELEMENT)
                    defaultElementNamespace = decl.value;
                List<String> hints = new ArrayList<String>();
                for (AstNode hint : decl)
                    hints.add(hint.text);
                // Only the first import's position is kept, as schemaInfo.
                if (schemaImports.isEmpty())
                    schemaInfo = info(decl);
                schemaImports.put(decl.value, hints);
                break;
            case IMPORT_MODULE:
                importModule(decl);
                break;
            case DECL_OPTION:
                options.set(resolve(decl.text, "", decl), decl.value);
                break;
            case DECL_VARIABLE:
                variables.add(decl);
                break;
            case DECL_FUNCTION:
                functions.add(decl);
                declareFunction(decl);
                break;
            default:
            }
        }
        staticContext = new StaticContext(baseURI, defaultCollation, namespaces, settings.getResolver());
        // The registry is built once, after every schema import has been collected.
        if (!schemaImports.isEmpty())
            schemaRegistry = new XmlSchemaRegistry(schemaInfo, schemaImports,
                    schemaSession == null ? null : schemaSession.getDatabase().getRoot(), settings);
        // Every prolog variable is registered in globals and marked bound before any initializer
        // is compiled. A reference in one initializer to another variable, even a later one,
        // therefore compiles to a GlobalVariableRef.
        for (AstNode decl : variables) {
            QName name = resolve(decl.varDecl.name, "", decl);
            VariableDeclaration var = new VariableDeclaration(name, decl.varDecl.index, moduleNamespace,
                    (decl.flags & AstNode.EXTERNAL) != 0);
            globals.put(decl.varDecl, var);
            declaredVars.add(var);
            bound.add(decl.varDecl);
        }
        // the module frame (counting the function bodies too makes it no smaller than needed)
        Set<VarDecl> exclude = new HashSet<VarDecl>();
        // Example: if the highest parser index anywhere in the module is 4, slots 0 to 4 belong to
        // the parser and unnumbered variables start at 5. With no indexed variables, maxIndex
        // gives -1 and the result is 1, because slot 0 holds the context item.
        nextSlot = Math.max(1, maxIndex(module, exclude) + 1);
        slots.put(moduleFocus, 0);
        for (AstNode decl : variables) {
            VariableDeclaration var = globals.get(decl.varDecl);
            // External variables read their value at run time; the others compile their
            // initializer. A declared type wraps either one in a check that raises XPTY0004.
            Argument value = var.isExternal() ? new ExternalVariable(info(decl), var.getName()) : expr(decl.getChild(0));
            if (decl.varDecl.type != null)
                value = new TypeExpr(info(decl), TypeExpr.CHECK, value, sequenceType(decl.varDecl.type), "XPTY0004");
            var.setValue(value);
        }
        // A library module has no body, so it gets an empty sequence.
        Argument body = module.getType() == MAIN_MODULE ? expr(module.getChild(1)) : new ChildExpression(info(module), new Argument[0]);
        // Read before the function bodies are compiled, because compileFunction resets nextSlot
        // for each function frame.
        int numVars = nextSlot;
        List<FunctionDefinition> functionList = new ArrayList<FunctionDefinition>();
        // Prolog variables and the module's focus and position live outside function frames, so
        // maxIndex ignores them when it sizes each function.
        exclude.addAll(globals.keySet());
        exclude.add(moduleFocus);
        exclude.add(modulePosition);
        for (AstNode decl : functions)
            functionList.add(compileFunction(decl, exclude));
        return new XQueryModule(moduleNamespace, defaultFunctionNamespace, body, numVars, declaredVars, functionList,
                importedModules, baseURI, defaultCollation, constructionPreserve, copyNamespacesPreserve, options, updating,
                settings.getRevalidationMode(), settings.getXmlVersion(), queryText);
    }

    /**
     * Only the settings that change the tree are kept, each as a flag set by comparing the value.
     * For example, "strip" sets boundarySpaceStrip and any other value clears it.
     */
    private void setter(AstNode decl) {
        String value = decl.value;
        switch (decl.text) {
        case "boundary-space":
            boundarySpaceStrip = value.equals("strip");
            break;
        case "default-collation":
            defaultCollation = value;
            break;
        case "base-uri":
            baseURI = value;
            break;
        case "construction":
            constructionPreserve = value.equals("preserve");
            break;
        case "default-order":
            emptyLeast = value.equals("least");
            break;
        case "copy-namespaces":
            // A prefix test, so the value "preserve, inherit" sets the flag.
            copyNamespacesPreserve = value.startsWith("preserve");
            break;
        default:
            // ordering and revalidation do not change how this compiler builds the tree
        }
    }

    // Imports and functions

    private void importModule(AstNode decl) {
        // The prefix, if any, is bound before any check, so a failed import still leaves it in
        // namespaces.
        String namespace = decl.value;
        if (decl.text != null)
            namespaces.put(decl.text, namespace);
        if (importer == null)
            throw new MinetraXQueryParseException(info(decl), "XQST0059", "Module imports are not available: " + namespace);
        // A "java:" namespace names a class after the scheme. For example, "java:a.b.C" passes
        // "a.b.C" (substring(5)), and the module is kept in javaModules, where call() finds its
        // functions by namespace.
        if (namespace.startsWith("java:")) {
            javaModules.put(namespace, importer.loadJavaModule(info(decl), namespace, namespace.substring(5)));
            return;
        }
        if (!importer.isImportAllowed())
            throw new MinetraXQueryParseException(info(decl), "XQST0059", "Module imports are not allowed here: " + namespace);
        List<String> hints = new ArrayList<String>();
        for (AstNode hint : decl)
            hints.add(hint.text);
        // Hints configured in the settings are looked up by namespace and prefix (an empty prefix
        // when there is none) and are used only when the import itself gives no hints.
        String[] configured = settings.getModuleImports().get(new QName(namespace, decl.text == null ? "" : decl.text));
        if (hints.isEmpty() && configured != null)
            hints.addAll(Arrays.asList(configured));
        // The importing module's location, or an empty string when it has none, is passed along as
        // the base against which hints are taken.
        XQueryModule imported = importer.importModule(namespace, location == null ? "" : location, hints, info(decl));
        importedModules.put(namespace, imported);
        // Each imported function is registered under the same name and arity key as local ones,
        // which lets call() resolve it like a local function. The cast relies on an imported
        // module's function list holding DeclaredFunction objects, as compileFunction builds them.
        for (FunctionDefinition function : imported.getFunctionList()) {
            UserFunctionDefinition def = ((DeclaredFunction) function).getDefinition();
            userFunctions.put(key(def.getName(), def.getArity()), def);
            importedFunctions.add(def);
        }
    }

    private void declareFunction(AstNode decl) {
        QName name = resolve(decl.text, defaultFunctionNamespace, decl);
        // An unprefixed name takes the default function namespace, so it raises XQST0060 only when
        // that namespace is empty.
        if (name.getNamespaceURI().length() == 0)
            throw error(decl, "XQST0060", "Function " + decl.text + " has no namespace");
        // The linked set keeps the parameters in declaration order and catches repeats. For
        // example, f($a, $a) raises XQST0039 on the second $a.
        LinkedHashSet<QName> params = new LinkedHashSet<QName>();
        for (AstNode child : decl)
            if (child.getType() == PARAM && !params.add(new QName(child.varDecl.name)))
                throw error(child, "XQST0039", "Duplicate parameter $" + child.varDecl.name);
        UserFunctionDefinition def = new UserFunctionDefinition(info(decl), name, params, (decl.flags & AstNode.UPDATING) != 0,
                (decl.flags & AstNode.EXTERNAL) != 0, false);
        for (AstNode child : decl)
            if (child.getType() == SEQUENCE_TYPE)
                def.setReturnType(sequenceType(child));
        // The key includes the arity, so f#1 and f#2 can both exist, and a second f#2 is reported
        // as declared twice.
        if (userFunctions.put(key(name, params.size()), def) != null && !importedFunctions.contains(def))
            throw error(decl, "XQST0034", "Function " + decl.text + " is declared twice");
        importedFunctions.remove(def);
    }

    private FunctionDefinition compileFunction(AstNode decl, Set<VarDecl> exclude) {
        QName name = resolve(decl.text, defaultFunctionNamespace, decl);
        int arity = 0;
        for (AstNode child : decl)
            if (child.getType() == PARAM)
                arity++;
        // The definition comes from declareFunction; the arity is recounted from the PARAM
        // children, so the key matches the one used there.
        UserFunctionDefinition def = userFunctions.get(key(name, arity));
        // For an external function, the implementation is looked up in the settings' function
        // list; it is null when none is configured.
        MinetraXQueryExtensionFunctionIf external = def.isExternal() ? externalFunction(name, arity) : null;
        inFunction = true;
        // The parser numbers function frames from 1, and slot() shifts indices down by one. With 2
        // parameters and a highest local index of 5, slots 0 to 4 are in use and the next free
        // slot is 5; with no locals, the index of the last parameter (2) equals the arity.
        nextSlot = Math.max(arity, maxIndex(decl, exclude));
        SequenceType[] paramTypes = new SequenceType[arity];
        int i = 0;
        for (AstNode child : decl) {
            if (child.getType() == PARAM) {
                // Parameters take slots 0 to arity-1 in declaration order, as UserFunctionCall
                // binds its arguments.
                slots.put(child.varDecl, i);
                bound.add(child.varDecl);
                paramTypes[i++] = child.varDecl.type != null ? sequenceType(child.varDecl.type) : SequenceType.ANY_SEQUENCE;
            } else if (child.getType() != SEQUENCE_TYPE) {
                // a function with a declared type checks its result, which a tail call would bypass
                tail = def.getReturnType() == null;
                def.setBody(expr(child));
            }
        }
        def.setParamTypes(paramTypes);
        // Read after the body is compiled, so the frame size also covers slots that slot() or
        // last() added while compiling it.
        def.setFrameSize(nextSlot);
        inFunction = false;
        return new DeclaredFunction(def, external);
    }

    /**
     * Returns the first entry in the settings whose name and arity both match, or null when none
     * does.
     */
    private MinetraXQueryExtensionFunctionIf externalFunction(QName name, int arity) {
        for (Triple<QName, Integer, MinetraXQueryExtensionFunctionIf> f : settings.getFunctions())
            if (f.first.equals(name) && f.second == arity)
                return f.third;
        return null;
    }

    /**
     * QName.toString gives "{uri}local", so a function f in namespace U with two parameters is
     * keyed "{U}f#2".
     */
    private static String key(QName name, int arity) {
        return name + "#" + arity;
    }

    // Expressions

    private Argument expr(AstNode n) {
        // The tail flag is cleared before compiling, so only the node compiled right after
        // result() sees inTail; its subexpressions compiled through expr() see false.
        boolean inTail = tail;
        tail = false;
        return compileExpr(n, inTail);
    }

    /** Compiles an expression whose items become the result of the expression being compiled. */
    private Argument result(AstNode n, boolean inTail) {
        // Restores the caller's tail state for just this one expr() call. For example, the
        // branches of an if are compiled this way and its condition is not.
        tail = inTail;
        return expr(n);
    }

    private Argument[] exprs(AstNode n, int from) {
        // Compiles the children from index from onward; when from is past the last child, the
        // array is empty rather than of negative size.
        Argument[] args = new Argument[Math.max(0, n.getChildCount() - from)];
        for (int i = 0; i < args.length; i++)
            args[i] = expr(n.getChild(from + i));
        return args;
    }

    /**
     * Dispatches on the node type. Each case builds the runtime Argument for that construct, and
     * only the cases that produce the expression's own result pass inTail on.
     */
    private Argument compileExpr(AstNode n, boolean inTail) {
        ExpressionInfo info = info(n);
        switch (n.getType()) {
        case SEQUENCE:
            Argument[] items = new Argument[n.getChildCount()];
            // Each item of a sequence contributes to the enclosing result, so each one inherits
            // the tail position; a single item is returned without a wrapper.
            for (int i = 0; i < items.length; i++)
                items[i] = result(n.getChild(i), inTail);
            return items.length == 1 ? items[0] : new ChildExpression(info, items);
        case IF:
            Argument condition = expr(n.getChild(0));
            AstNode otherwise = n.getChild(2);
            // An else branch that is an empty sequence compiles to an IfExpression with no else
            // part.
            if (otherwise.getType() == SEQUENCE && otherwise.getChildCount() == 0)
                return new IfExpression(info, condition, result(n.getChild(1), inTail));
            return new ConditionalExpr(info, condition, result(n.getChild(1), inTail), result(otherwise, inTail));
        case SOME:
        case EVERY:
            return quantified(n);
        case TYPESWITCH:
            return typeswitch(n, inTail);
        case FOR:
        case LET:
        case WHERE:
        case ORDER_BY:
            return flwor(n, inTail);
        case AND_EXPR:
        case OR_EXPR:
            // The flag is true for "and"; all children become operands, so a chain of ands or ors
            // is one node.
            return new LogicalExpr(info, n.getType() == AND_EXPR, exprs(n, 0));
        case GENERAL_EQ:
        case GENERAL_NE:
        case GENERAL_LT:
        case GENERAL_LE:
        case GENERAL_GT:
        case GENERAL_GE:
            return new GeneralComparison(info, comparisonOperator(n.getType()), expr(n.getChild(0)), expr(n.getChild(1)));
        case VALUE_EQ:
        case VALUE_NE:
        case VALUE_LT:
        case VALUE_LE:
        case VALUE_GT:
        case VALUE_GE:
            return new ComparisonExpression(info, comparisonOperator(n.getType()), expr(n.getChild(0)), expr(n.getChild(1)));
        case NODE_IS:
        case NODE_PRECEDES:
        case NODE_FOLLOWS:
            // The comparison code is 0 for "is", 1 for "<<" and 2 for ">>".
            return new NodeComparison(info, n.getType() == NODE_IS ? 0 : n.getType() == NODE_PRECEDES ? 1 : 2,
                    expr(n.getChild(0)), expr(n.getChild(1)));
        case RANGE:
            return new RangeExpr(info, expr(n.getChild(0)), expr(n.getChild(1)));
        case FT_CONTAINS:
            return new FTContainsExpression(info, expr(n.getChild(0)), ftSelection(n.getChild(1)));
        case ADD:
        case SUBTRACT:
        case TIMES:
        case DIVIDE:
        case IDIVIDE:
        case MODULO:
            return new ArithmeticExpr(info, arithmeticOperator(n.getType()), expr(n.getChild(0)), expr(n.getChild(1)));
        case NEGATE:
        case UNARY_PLUS:
            return new ArithmeticExpr(info, n.getType() == NEGATE ? ArithmeticExpr.NEGATE : ArithmeticExpr.PLUS,
                    expr(n.getChild(0)), null);
        case UNION:
        case INTERSECT:
        case EXCEPT:
            // The operator code is the type's offset from UNION, which gives 0 for union.
            return new SetExpr(info, n.getType() - UNION, expr(n.getChild(0)), expr(n.getChild(1)));
        case INSTANCE_OF:
        case TREAT_AS:
        case CASTABLE_AS:
        case CAST_AS:
            return typeExpr(n, info);
        case VALIDATE:
            return new ValidateExpression(info, n.flags != AstNode.LAX, schemaRegistry, expr(n.getChild(0)));
        case EXTENSION:
            if (n.getChildCount() == 0)
                throw error(n, "XQST0079", "No fallback for the extension expression " + n.text);
            return expr(n.getChild(0));
        case ORDERED:
            // An ordered block adds no node; an unordered block is wrapped in a WrappedExpression.
            return result(n.getChild(0), inTail);
        case UNORDERED:
            return new WrappedExpression(info, result(n.getChild(0), inTail));
        case PATH:
            return path(n, info);
        case FILTER:
            return filter(n, info);
        case ROOT:
            return root(n, info);
        case AXIS_DESCENDANT_OR_SELF:
        case AXIS_CHILD:
        case AXIS_DESCENDANT:
        case AXIS_ATTRIBUTE:
        case AXIS_SELF:
        case AXIS_PARENT:
        case AXIS_ANCESTOR:
        case AXIS_FOLLOWING_SIBLING:
        case AXIS_FOLLOWING:
        case AXIS_PRECEDING_SIBLING:
        case AXIS_PRECEDING:
        case AXIS_ANCESTOR_OR_SELF:
        case NAME_TEST:
        case WILDCARD_TEST:
        case KIND_TEST:
            return step(n, info);
        case VARREF:
            return variable(n.varDecl, n);
        case STRING_LITERAL:
            return literal(info, new StringValue(n.text));
        case INTEGER_LITERAL:
            return literal(info, new IntegerValue(n.text));
        case DECIMAL_LITERAL:
            return new StringLiteralExpression(info, n.text);
        case DOUBLE_LITERAL:
            return literal(info, new DoubleValue(Double.parseDouble(n.text)));
        case FUNCTION_CALL:
            return call(n, inTail);
        case ELEMENT:
            return directElement(n, info);
        case COMPUTED_ELEMENT:
            return computedElement(n, info);
        case COMPUTED_ATTRIBUTE:
        case COMPUTED_PI:
            return computedNamed(n, info);
        case COMPUTED_DOCUMENT:
            return new NodeConstructor(info, NodeConstructor.DOCUMENT, null, null, null, expr(n.getChild(0)), constructionPreserve);
        case COMPUTED_TEXT:
            return new TextConstructor(info, expr(n.getChild(0)));
        case COMPUTED_COMMENT:
            return new NodeConstructor(info, NodeConstructor.COMMENT, null, null, null, expr(n.getChild(0)), false);
        case DIRECT_COMMENT:
            return new NodeConstructor(info, NodeConstructor.COMMENT, null, null, null, literal(info, new StringValue(n.text)), false);
        case DIRECT_PI:
            return new NodeConstructor(info, NodeConstructor.PROCESSING_INSTRUCTION, new QName(n.text), null, null,
                    literal(info, new StringValue(n.value)), false);
        case INSERT:
        case DELETE:
        case REPLACE:
        case RENAME:
            return update(n, info);
        default:
            // Any node type not handled above is reported as a syntax error.
            throw error(n, "XPST0003", "Unexpected " + AstTypes.nameOf(n.getType()));
        }
    }

    /**
     * A literal is one item, so it is recorded as SINGLE, which lets a path over it skip sorting.
     */
    private Argument literal(ExpressionInfo info, Item value) {
        Argument e = new LiteralExpr(info, value);
        orders.put(e, SINGLE);
        return e;
    }

    /**
     * Codes shared by general and value comparisons: lt 0, le 1, gt 2, ge 3, eq 4, and ne 5
     * through the default case.
     */
    private static int comparisonOperator(int type) {
        switch (type) {
        case GENERAL_LT: case VALUE_LT:
            return 0;
        case GENERAL_LE: case VALUE_LE:
            return 1;
        case GENERAL_GT: case VALUE_GT:
            return 2;
        case GENERAL_GE: case VALUE_GE:
            return 3;
        case GENERAL_EQ: case VALUE_EQ:
            return 4;
        default:
            return 5;
        }
    }

    /**
     * add 0, subtract 1, times 2, divide 3, modulo 4, and integer divide 5 through the default
     * case.
     */
    private static int arithmeticOperator(int type) {
        switch (type) {
        case ADD:
            return 0;
        case SUBTRACT:
            return 1;
        case TIMES:
            return 2;
        case DIVIDE:
            return 3;
        case MODULO:
            return 4;
        default:
            return 5;
        }
    }

    // Variables

    private Argument variable(VarDecl var, AstNode at) {
        ExpressionInfo info = info(at);
        Argument e;
        // The checks run in order: module focus, module position, prolog variables, locally bound
        // variables, then variables of imported modules or from the settings.
        if (var == moduleFocus) {
            e = new VariableRef(info, -1);
        } else if (var == modulePosition) {
            return literal(info, new IntegerValue(1));
        } else if (globals.containsKey(var)) {
            e = new GlobalVariableRef(info, globals.get(var));
        } else if (bound.contains(var)) {
            e = new VariableRef(info, slot(var));
        } else {
            // A name not found anywhere else is resolved with no default namespace and looked up
            // among the imported modules' variables.
            QName name = resolve(var.name, "", at);
            VariableDeclaration imported = importedVariable(name);
            // A variable declared only in the settings is registered in globals on first use.
            // Later references then reuse the same declaration, and it also lands in declaredVars.
            if (imported == null && settings.getVariables().contains(name)) {
                // an external variable the compiler's settings declare
                imported = new VariableDeclaration(name, var.index, moduleNamespace, true);
                imported.setValue(new ExternalVariable(info, name));
                globals.put(var, imported);
                declaredVars.add(imported);
            }
            if (imported == null)
                throw error(at, "XPST0008", "Undefined variable $" + var.name);
            e = new GlobalVariableRef(info, imported);
        }
        // The parser's singleValued flag lets a variable count as SINGLE for path and step
        // ordering.
        orders.put(e, var.singleValued ? SINGLE : UNKNOWN);
        return e;
    }

    /**
     * Looks in the module imported for the name's namespace URI and returns the declared variable
     * with an equal name, or null.
     */
    private VariableDeclaration importedVariable(QName name) {
        XQueryModule module = importedModules.get(name.getNamespaceURI());
        if (module != null)
            for (VariableDeclaration var : module.getDeclaredVars())
                if (var.getName().equals(name))
                    return var;
        return null;
    }

    /** Returns the variable's slot in the current frame, giving it one if the parser did not. */
    private int slot(VarDecl var) {
        Integer slot = slots.get(var);
        if (slot == null) {
            // In a function, parser index 3 becomes slot 2; at module level it stays 3. A variable
            // with a negative index takes nextSlot and advances it.
            slot = var.index >= 0 ? (inFunction ? var.index - 1 : var.index) : nextSlot++;
            slots.put(var, slot);
        }
        return slot;
    }

    /** Returns the slot of a variable that is bound, or -1 if nothing refers to it. */
    private int boundSlot(VarDecl var) {
        if (var == null)
            return -1;
        bound.add(var);
        // Marks the variable bound. It returns -1 only when the parser gave no index and no
        // reference has asked for a slot yet, so the runtime can skip binding it.
        return var.index >= 0 || slots.containsKey(var) ? slot(var) : -1;
    }

    /** Returns the largest variable index in the tree, without the excluded variables. */
    private static int maxIndex(AstNode n, Set<VarDecl> exclude) {
        int max = -1;
        // Each node can carry a bound variable, a positional variable and a score variable; the
        // method returns -1 when none of them has an index.
        for (VarDecl var : new VarDecl[] { n.varDecl, n.positionalVar, n.scoreVar })
            if (var != null && !exclude.contains(var))
                max = Math.max(max, var.index);
        for (AstNode child : n)
            max = Math.max(max, maxIndex(child, exclude));
        return max;
    }

    // FLWOR and friends

    private Argument flwor(AstNode n, boolean inTail) {
        ExpressionInfo info = info(n);
        // For ORDER_BY, the clause chain is child 0 and the order specs are children 1 onward.
        AstNode chain = n.getType() == ORDER_BY ? n.getChild(0) : n;
        List<FlworExpr.Clause> clauses = new ArrayList<FlworExpr.Clause>();
        // Each FOR, LET or WHERE node has its expression at child 0 and the rest of the chain at
        // child 1; the chain ends at RETURN.
        while (chain.getType() != RETURN) {
            Argument binding = expr(chain.getChild(0));
            switch (chain.getType()) {
            case FOR:
            case LET:
                SequenceType type = chain.varDecl.type != null ? sequenceType(chain.varDecl.type) : null;
                boolean isFor = chain.getType() == FOR;
                // A let checks its whole binding against the declared type; a for instead passes
                // the type to its clause.
                if (type != null && !isFor)
                    binding = new TypeExpr(info(chain), TypeExpr.CHECK, binding, type, "XPTY0004");
                clauses.add(new FlworExpr.Clause(isFor ? FlworExpr.FOR : FlworExpr.LET, binding, boundSlot(chain.varDecl),
                        boundSlot(chain.positionalVar), isFor ? type : null));
                break;
            case WHERE:
                clauses.add(new FlworExpr.Clause(FlworExpr.WHERE, binding, -1, -1, null));
                break;
            default:
                throw error(chain, "XPST0003", "Unexpected " + AstTypes.nameOf(chain.getType()) + " in a FLWOR expression");
            }
            chain = chain.getChild(1);
        }
        List<FlworExpr.OrderSpec> specs = new ArrayList<FlworExpr.OrderSpec>();
        if (n.getType() == ORDER_BY) {
            for (int i = 1; i < n.getChildCount(); i++) {
                AstNode spec = n.getChild(i);
                // Empty keys sort least when the spec says so explicitly, or when it does not say
                // "empty greatest" and the prolog default is least. For example, with
                // default-order least, a spec marked empty greatest gives false.
                boolean least = (spec.orderFlags & AstNode.EMPTY_LEAST) != 0
                        || (spec.orderFlags & AstNode.EMPTY_GREATEST) == 0 && emptyLeast;
                // An explicit collation is child 1 of the spec; otherwise the default collation is
                // used.
                String collation = spec.getChildCount() > 1 ? spec.getChild(1).text : defaultCollation;
                specs.add(new FlworExpr.OrderSpec(expr(spec.getChild(0)), (spec.orderFlags & AstNode.DESCENDING) != 0, least,
                        collation));
            }
        }
        // Only the return expression stays in tail position; bindings, where clauses and order
        // keys are compiled through expr().
        Argument ret = result(chain.getChild(0), inTail);
        return new FlworExpr(info, clauses.toArray(new FlworExpr.Clause[clauses.size()]),
                specs.toArray(new FlworExpr.OrderSpec[specs.size()]), ret);
    }

    /**
     * Nested bindings of the same quantifier collect into parallel lists. For example, "some $a in
     * A, $b in B satisfies C" gives ranges A and B, two slots, and C as the test.
     */
    private Argument quantified(AstNode n) {
        int type = n.getType();
        List<Argument> ranges = new ArrayList<Argument>();
        List<Integer> slotList = new ArrayList<Integer>();
        List<SequenceType> types = new ArrayList<SequenceType>();
        AstNode binding = n;
        // The first node that is of another type or has no variable is the satisfies expression.
        while (binding.getType() == type && binding.varDecl != null) {
            ranges.add(expr(binding.getChild(0)));
            slotList.add(boundSlot(binding.varDecl));
            types.add(binding.varDecl.type != null ? sequenceType(binding.varDecl.type) : null);
            binding = binding.getChild(1);
        }
        int[] slotArray = new int[slotList.size()];
        for (int i = 0; i < slotArray.length; i++)
            slotArray[i] = slotList.get(i);
        return new QuantifiedExpr(info(n), type == EVERY, ranges.toArray(new Argument[ranges.size()]), slotArray,
                types.toArray(new SequenceType[types.size()]), expr(binding));
    }

    private Argument typeswitch(AstNode n, boolean inTail) {
        TypeswitchExpr typeswitch = new TypeswitchExpr(info(n), expr(n.getChild(0)));
        for (int i = 1; i < n.getChildCount(); i++) {
            AstNode clause = n.getChild(i);
            // The default clause matches any sequence.
            SequenceType type = clause.getType() == CASE ? sequenceType(clause.getChild(0)) : SequenceType.ANY;
            // A case variable that is never referenced gets slot -1; the clause's result is always
            // its last child.
            int slot = boundSlot(clause.varDecl);
            typeswitch.addCaseClause(new VariableBinding(slot, type, result(clause.getChild(clause.getChildCount() - 1), inTail)));
        }
        return typeswitch;
    }

    private Argument typeExpr(AstNode n, ExpressionInfo info) {
        SequenceType type = sequenceType(n.getChild(1));
        Argument operand = expr(n.getChild(0));
        switch (n.getType()) {
        case INSTANCE_OF:
            return new TypeExpr(info, TypeExpr.INSTANCE_OF, operand, type, null);
        case TREAT_AS:
            // A treat-as failure raises XPDY0050, while instance-of only tests the type and raises
            // nothing.
            return new TypeExpr(info, TypeExpr.CHECK, operand, type, "XPDY0050");
        default:
            // Two type codes are rejected with XPST0080 before a CastExpr is built; one other code
            // gets a copy of the in-scope namespaces.
            short code = atomicType(n.getChild(1).getChild(0));
            if (code == 348 || code == 333)
                throw error(n, "XPST0080", "Cannot cast to " + n.getChild(1).getChild(0).text);
            // castable-as is flagged by the first boolean; the ZERO_OR_ONE occurrence on the
            // target lets the cast accept an empty operand.
            return new CastExpr(info, n.getType() == CASTABLE_AS, operand, code, n.getChild(1).flags == AstNode.ZERO_OR_ONE,
                    code == 332 ? new HashMap<String, String>(namespaces) : null);
        }
    }

    // Paths

    private Argument path(AstNode n, ExpressionInfo info) {
        // A path that fits the index pattern is compiled whole by the optimizer, and the general
        // path code below does not run.
        Argument indexed = indexedPath(n, info);
        if (indexed != null)
            return indexed;
        Argument left = expr(n.getChild(0));
        // The focus and position are marked bound before the right side is compiled, so references
        // to them there compile as slot references.
        bound.add(n.varDecl);
        bound.add(n.positionalVar);
        Argument right = expr(n.getChild(1));
        int leftOrder = order(left);
        boolean local = isLocal(n.getChild(1), n.varDecl);
        // No sort is needed when the left side is a single item, or when it is DISJOINT and the
        // right side only goes down from the focus.
        boolean sort = !(leftOrder == SINGLE || leftOrder == DISJOINT && local);
        Argument e = new PathExpr(info, left, right, boundSlot(n.varDecl), boundSlot(n.positionalVar), lastSlot(n.varDecl), sort);
        int rightOrder = order(right);
        // Example: doc(...)/child::a has a DISJOINT left side and a local child step, so it is not
        // sorted, and because the step is DISJOINT the whole path is DISJOINT.
        orders.put(e, leftOrder == SINGLE ? rightOrder : !sort && rightOrder >= DISJOINT ? DISJOINT : UNKNOWN);
        return e;
    }

    private Argument filter(AstNode n, ExpressionInfo info) {
        Argument indexed = indexedPath(n, info);
        if (indexed != null)
            return indexed;
        Argument input = expr(n.getChild(0));
        int inputType = n.getChild(0).getType();
        if (inputType == NAME_TEST || inputType == WILDCARD_TEST || inputType == KIND_TEST)
            inputType = n.getChild(0).getChild(0).getType();
        // A test node is unwrapped to its axis, so a predicate on parent, ancestor,
        // preceding-sibling, preceding or ancestor-or-self counts positions in reverse.
        boolean reverse = inputType == AXIS_PARENT || inputType == AXIS_ANCESTOR || inputType == AXIS_PRECEDING_SIBLING
                || inputType == AXIS_PRECEDING || inputType == AXIS_ANCESTOR_OR_SELF;
        AstNode p = n.getChild(1);
        // E[last()] on a forward axis or a plain sequence is the last item of E
        if (!reverse && p.getType() == FUNCTION_CALL && p.getChildCount() == 0
                && FunctionTable.getFunctionKind(resolve(p.text, defaultFunctionNamespace, p), 0) == 2)
            return new LastExpression(info, input);
        // The focus is marked bound before the predicate is compiled, for the same reason as in
        // path().
        bound.add(n.varDecl);
        bound.add(n.positionalVar);
        Argument predicate = expr(p);
        // lastSlot is read after the predicate is compiled, because a last() call inside the
        // predicate is what allocates that slot in call().
        Argument e = new FilterExpr(info, input, predicate, boundSlot(n.varDecl), boundSlot(n.positionalVar),
                lastSlot(n.varDecl), reverse);
        // A filter keeps a subset of its input, so it inherits the input's order.
        orders.put(e, order(input));
        return e;
    }

    /**
     * Returns -1 when no last() call on this focus has asked for a size slot.
     */
    private int lastSlot(VarDecl focus) {
        Integer slot = lastSlots.get(focus);
        return slot == null ? -1 : slot;
    }

    private Argument root(AstNode n, ExpressionInfo info) {
        AstNode input = n.getChild(0);
        Argument e = new RootExpr(info, expr(input));
        // The root of the module focus counts as DISJOINT, since several roots may come up; the
        // root of any other input is recorded as SINGLE.
        orders.put(e, input.getType() == VARREF && input.varDecl == moduleFocus ? DISJOINT : SINGLE);
        return e;
    }

    /** Compiles an axis step with its node test. */
    private Argument step(AstNode n, ExpressionInfo info) {
        Argument indexed = indexedPath(n, info);
        if (indexed != null)
            return indexed;
        // A test node keeps its axis at child 0; the range check relies on the axis types lying
        // between AXIS_DESCENDANT_OR_SELF and AXIS_ANCESTOR_OR_SELF, which also gives the runtime
        // axis code below.
        AstNode axisNode = n.getType() >= AXIS_DESCENDANT_OR_SELF && n.getType() <= AXIS_ANCESTOR_OR_SELF ? n : n.getChild(0);
        int axis = axisNode.getType();
        AstNode inputNode = axisNode.getChild(0);
        // descendant-or-self::node()/child::x is descendant::x
        if (axis == AXIS_CHILD && inputNode.getType() == AXIS_DESCENDANT_OR_SELF) {
            axis = AXIS_DESCENDANT;
            inputNode = inputNode.getChild(0);
        }
        Argument input = expr(inputNode);
        // On the attribute axis a name test matches attributes (kind 2); on every other axis it
        // matches elements (kind 1).
        int principal = axis == AXIS_ATTRIBUTE ? 2 : 1;
        short kind = -1;
        String uri = null;
        String local = null;
        SequenceType kindType = null;
        switch (n.getType()) {
        case NAME_TEST:
            QName name = resolve(n.text, principal == 1 ? defaultElementNamespace : "", n);
            kind = (short) principal;
            uri = name.getNamespaceURI();
            local = name.getLocalPart();
            break;
        case WILDCARD_TEST:
            kind = (short) principal;
            // "*:x" fixes only the local name, "p:*" fixes only the namespace of p, and "*" leaves
            // both null.
            int colon = n.text.indexOf(':');
            if (n.text.startsWith("*:"))
                local = n.text.substring(2);
            else if (colon > 0)
                uri = namespace(n.text.substring(0, colon), n);
            break;
        case KIND_TEST:
            // A kind test becomes a NodeTestExpression around a step built with kind -1, using the
            // type of child 1 with exactly-one occurrence.
            kindType = sequenceType(n.getChild(1), AstNode.ONE);
            break;
        default:
        }
        int inputOrder = order(input);
        int result;
        boolean sort;
        switch (axis) {
        case AXIS_CHILD:
        case AXIS_ATTRIBUTE:
        case AXIS_SELF:
            // Child, attribute and self steps from ordered input stay ordered and disjoint; a self
            // step on a single item stays SINGLE.
            sort = inputOrder == UNKNOWN;
            result = axis == AXIS_SELF && inputOrder == SINGLE ? SINGLE : DISJOINT;
            break;
        case AXIS_DESCENDANT:
        case AXIS_DESCENDANT_OR_SELF:
            sort = inputOrder == UNKNOWN;
            result = UNKNOWN;
            break;
        // A parent step needs no sort only for a single input node, and then it gives one node.
        case AXIS_PARENT:
            sort = inputOrder != SINGLE;
            result = inputOrder == SINGLE ? SINGLE : UNKNOWN;
            break;
        // The other axes (ancestor, sibling, preceding, following) are sorted unless the input is
        // a single node.
        default:
            sort = inputOrder != SINGLE;
            result = UNKNOWN;
        }
        // The runtime's axis code is the offset from AXIS_DESCENDANT_OR_SELF.
        Argument e = new AxisStepExpr(info, axis - AXIS_DESCENDANT_OR_SELF, kind, uri, local, input, sort);
        if (kindType != null)
            e = new NodeTestExpression(info, kindType, e);
        orders.put(e, result);
        return e;
    }

    /** True if the step only descends from the focus (child, attribute, self, descendant). */
    private static boolean isLocal(AstNode n, VarDecl focus) {
        // The method walks back from the step to its start; it is true only when that chain ends
        // at the given focus.
        switch (n.getType()) {
        case VARREF:
            return n.varDecl == focus;
        case FILTER:
        case NAME_TEST:
        case WILDCARD_TEST:
        case KIND_TEST:
            return isLocal(n.getChild(0), focus);
        case AXIS_CHILD:
        case AXIS_ATTRIBUTE:
        case AXIS_SELF:
        case AXIS_DESCENDANT:
        case AXIS_DESCENDANT_OR_SELF:
            return isLocal(n.getChild(0), focus);
        default:
            return false;
        }
    }

    /**
     * Returns UNKNOWN for any expression no compile step recorded.
     */
    private int order(Argument e) {
        Integer order = orders.get(e);
        return order == null ? UNKNOWN : order;
    }

    // Paths the index-pattern optimizer answers (PathExpression, through QueryNodeBuilder)

    /** A step of such a path: the root (no test), a "//" (no test, descendant) or a name test. */
    private static final class PatternStep {
        /**
         * Set for a "//" step, or for a name test on the descendant axis.
         */
        final boolean descendant;
        final AstNode test;
        /** The FILTER nodes of its predicates. */
        final List<AstNode> filters = new ArrayList<AstNode>();

        PatternStep(boolean descendant, AstNode test) {
            this.descendant = descendant;
            this.test = test;
        }
    }

    /**
     * Local names of fn functions whose result isBooleanPredicate accepts as not being a number.
     */
    private static final Set<String> BOOLEAN_FUNCTIONS = new HashSet<String>(Arrays.asList("not", "exists", "empty",
            "boolean", "true", "false", "contains", "starts-with", "ends-with", "lang"));

    /**
     * The path as a PathExpression if the optimizer answers it: it starts at the root of the focus
     * ("/") and goes on with element name tests (a name or *) on the child and descendant axes, with
     * predicates on those steps or on the root (the documents) that are not positional: they use
     * neither position() nor last(), cannot be a number, and refer to no focus of the path but their
     * own. Else null.
     */
    private Argument indexedPath(AstNode n, ExpressionInfo info) {
        // foci collects every focus and position variable of the path's PATH and FILTER nodes, so
        // predicates can be checked for references to them.
        List<PatternStep> steps = new ArrayList<PatternStep>();
        Set<VarDecl> foci = new HashSet<VarDecl>();
        AstNode root = pattern(n, null, steps, foci);
        // The path is rejected when it does not fit, when it ends in a bare "//", or when it is
        // just the root with no predicate.
        if (root == null || isDescendantMark(steps.get(steps.size() - 1)) || steps.size() == 1 && steps.get(0).filters.isEmpty())
            return null;
        // Each predicate must not be numeric (a number would select by position) and may refer
        // only to its own focus.
        for (PatternStep step : steps)
            for (AstNode filter : step.filters) {
                Set<VarDecl> others = new HashSet<VarDecl>(foci);
                others.remove(filter.varDecl);
                if (!isBooleanPredicate(filter.getChild(1)) || refersTo(filter.getChild(1), others))
                    return null;
            }
        // The root builder starts from the expression the ROOT node takes its root of.
        QueryNodeBuilder rootBuilder = QueryNodeBuilder.createRoot(expr(root.getChild(0)), null);
        QueryNodeBuilder last = rootBuilder;
        for (PatternStep step : steps) {
            if (step.test != null) {
                QueryNodeBuilder next = new QueryNodeBuilder();
                // A descendant step gets type 2 and a child step type 1; a "*" test leaves the
                // QName null.
                next.setType((short) (step.descendant ? 2 : 1));
                next.setSubtype((short) 1);
                next.setQName(step.test.getType() == NAME_TEST ? resolve(step.test.text, defaultElementNamespace, step.test) : null);
                last.addStep(next);
                last = next;
            }
            // Predicates attach to the last builder created. On the root step, that is the root
            // builder, and onRoot lets a metadata comparison through.
            for (AstNode filter : step.filters)
                last.addStep(predicate(filter.getChild(1), filter, foci, step.test == null));
        }
        return new PathExpression(info, rootBuilder.compile());
    }

    /**
     * True for a bare "//" that no name test has absorbed yet.
     */
    private static boolean isDescendantMark(PatternStep step) {
        return step.test == null && step.descendant;
    }

    /**
     * Reads the path's steps into steps (root first) and the foci of its PATH and FILTER nodes into
     * foci; returns the ROOT node it starts at (or, within the right side of a PATH, whose focus is
     * given, the VARREF of that focus), null if it does not fit.
     */
    private static AstNode pattern(AstNode n, VarDecl focus, List<PatternStep> steps, Set<VarDecl> foci) {
        AstNode start;
        switch (n.getType()) {
        case ROOT:
            // A ROOT node is accepted only as the start of the whole path and over a variable
            // reference.
            if (focus != null || n.getChild(0).getType() != VARREF)
                return null;
            steps.add(new PatternStep(false, null));
            return n;
        case VARREF:
            // On the right side of a PATH, the chain must start at that PATH's own focus.
            return focus != null && n.varDecl == focus ? n : null;
        case PATH:
            start = pattern(n.getChild(0), focus, steps, foci);
            // The PATH's focus and position are recorded even if the right side later fails, which
            // is harmless since the result is then null.
            foci.add(n.varDecl);
            foci.add(n.positionalVar);
            return start == null || pattern(n.getChild(1), n.varDecl, steps, foci) == null ? null : start;
        case FILTER:
            start = pattern(n.getChild(0), focus, steps, foci);
            // A predicate directly on a bare "//" does not fit the pattern.
            if (start == null || isDescendantMark(steps.get(steps.size() - 1)))
                return null;
            foci.add(n.varDecl);
            foci.add(n.positionalVar);
            steps.get(steps.size() - 1).filters.add(n);
            return start;
        case AXIS_DESCENDANT_OR_SELF:
            start = pattern(n.getChild(0), focus, steps, foci);
            if (start == null || isDescendantMark(steps.get(steps.size() - 1)))
                return null;
            steps.add(new PatternStep(true, null));
            return start;
        case NAME_TEST:
        case WILDCARD_TEST:
            AstNode axis = n.getChild(0);
            // Only the wildcard "*" is accepted, and only on the child or descendant axis.
            if (n.getType() == WILDCARD_TEST && !n.text.equals("*") || axis.getType() != AXIS_CHILD && axis.getType() != AXIS_DESCENDANT)
                return null;
            start = pattern(axis.getChild(0), focus, steps, foci);
            if (start == null)
                return null;
            // A child step after "//" is merged into one descendant step. For example, "/" then
            // "//" then b gives the steps root and descendant b. A descendant axis after "//" does
            // not fit.
            if (isDescendantMark(steps.get(steps.size() - 1))) {
                if (axis.getType() != AXIS_CHILD)
                    return null;
                steps.remove(steps.size() - 1);
                steps.add(new PatternStep(true, n));
            } else {
                steps.add(new PatternStep(axis.getType() == AXIS_DESCENDANT, n));
            }
            return start;
        default:
            return null;
        }
    }

    /** Whether the predicate's value is never a number: a comparison, a boolean function, nodes... */
    private boolean isBooleanPredicate(AstNode p) {
        switch (p.getType()) {
        case GENERAL_EQ: case GENERAL_NE: case GENERAL_LT: case GENERAL_LE: case GENERAL_GT: case GENERAL_GE:
        case VALUE_EQ: case VALUE_NE: case VALUE_LT: case VALUE_LE: case VALUE_GT: case VALUE_GE:
        case NODE_IS: case NODE_PRECEDES: case NODE_FOLLOWS: case AND_EXPR: case OR_EXPR: case SOME: case EVERY:
        // Name, wildcard and kind tests yield nodes, and their effective boolean value is whether
        // any node exists, never a position.
        case INSTANCE_OF: case CASTABLE_AS: case NAME_TEST: case WILDCARD_TEST: case KIND_TEST:
            return true;
        case FUNCTION_CALL:
            // The name must resolve into the fn namespace and be listed in BOOLEAN_FUNCTIONS.
            QName name = resolve(p.text, defaultFunctionNamespace, p);
            return name.getNamespaceURI().equals(FN) && BOOLEAN_FUNCTIONS.contains(name.getLocalPart());
        default:
            return false;
        }
    }

    /** Whether the expression refers to one of the variables; a function call to its focus if it reads it. */
    private boolean refersTo(AstNode n, Set<VarDecl> vars) {
        if (n.getType() == FUNCTION_CALL) {
            int kind = FunctionTable.getFunctionKind(resolve(n.text, defaultFunctionNamespace, n), n.getChildCount());
            // A function call counts as a reference only through the focus part it reads: position
            // and last read the positional variable, and kinds 3 and 16 read the focus item.
            if ((kind == 1 || kind == 2) && vars.contains(n.positionalVar) || (kind == 3 || kind == 16) && vars.contains(n.varDecl))
                return true;
        } else if (vars.contains(n.varDecl) || vars.contains(n.positionalVar)) {
            return true;
        }
        for (AstNode child : n)
            if (refersTo(child, vars))
                return true;
        return false;
    }

    /**
     * The pattern node of a predicate: and, or (coalesced), not, a general comparison of the node,
     * one of its attributes or (on the root) a document's metadata value with values that do not
     * depend on the node; any other predicate is evaluated on each node (boolean).
     */
    private QueryNodeBuilder predicate(AstNode p, AstNode filter, Set<VarDecl> foci, boolean onRoot) {
        switch (p.getType()) {
        case AND_EXPR:
        case OR_EXPR:
            List<QueryNodeBuilder> operands = new ArrayList<QueryNodeBuilder>();
            for (AstNode operand : p)
                operands.add(predicate(operand, filter, foci, onRoot));
            // The operand builders are combined with and, or coalesced for or.
            return p.getType() == AND_EXPR ? QueryNodeBuilder.combineAnd(operands) : QueryNodeBuilder.coalesce(operands);
        case FUNCTION_CALL:
            QName name = resolve(p.text, defaultFunctionNamespace, p);
            // A one-argument fn:not flips the negation of its operand's builder, so not(not(x))
            // comes back unnegated.
            if (p.getChildCount() == 1 && name.getNamespaceURI().equals(FN) && name.getLocalPart().equals("not")) {
                QueryNodeBuilder operand = predicate(p.getChild(0), filter, foci, onRoot);
                operand.setNegated(!operand.isNegated());
                return operand;
            }
            break;
        case GENERAL_EQ:
        case GENERAL_LT:
        case GENERAL_LE:
        case GENERAL_GT:
        case GENERAL_GE:
            // The node operand is looked for on the left first, then on the right; "!=" is not in
            // this switch and falls through to the boolean form.
            QueryNodeBuilder comparison = comparison(p, 0, filter, foci, onRoot);
            if (comparison == null)
                comparison = comparison(p, 1, filter, foci, onRoot);
            if (comparison != null)
                return comparison;
            break;
        default:
        }
        // Fallback: the predicate is compiled as an expression evaluated on each node, with its
        // focus bound first so references to it compile as slot references.
        bound.add(filter.varDecl);
        bound.add(filter.positionalVar);
        Argument e = expr(p);
        int slot = boundSlot(filter.varDecl);
        // the builder keeps a variable's id as the slot it binds the node to
        QueryNodeBuilder predicate = QueryNodeBuilder.createBoolean(slot < 0 ? null : new VarDecl(slot, "."), null, null);
        predicate.setExpr(e);
        return predicate;
    }

    /** The comparison of the operand on the side with the other, or null. */
    private QueryNodeBuilder comparison(AstNode p, int side, AstNode filter, Set<VarDecl> foci, boolean onRoot) {
        AstNode operand = p.getChild(side);
        AstNode value = p.getChild(1 - side);
        // The value side must not depend on any focus of the path, because it is compiled as a
        // separate expression.
        if (refersTo(value, foci))
            return null;
        QueryNodeBuilder comparison = new QueryNodeBuilder();
        // Three operand forms are recognised: the node itself, an attribute of the node reached by
        // a name test, and, on the root only, a two-argument metadata call with a string key.
        if (operand.getType() == VARREF && operand.varDecl == filter.varDecl) {
            comparison.setSubtype((short) 5);
        } else if (operand.getType() == NAME_TEST && operand.getChild(0).getType() == AXIS_ATTRIBUTE
                && operand.getChild(0).getChild(0).getType() == VARREF && operand.getChild(0).getChild(0).varDecl == filter.varDecl) {
            comparison.setSubtype((short) 7);
            comparison.setQName(resolve(operand.text, "", operand));
        } else if (onRoot && operand.getType() == FUNCTION_CALL && operand.getChildCount() == 2
                && resolve(operand.text, defaultFunctionNamespace, operand).equals(new QName(MinetraXQueryQueryIf.MINETRA_NAMESPACE, "metadata"))
                && operand.getChild(0).getType() == VARREF && operand.getChild(0).varDecl == filter.varDecl
                && operand.getChild(1).getType() == STRING_LITERAL && value.getType() == STRING_LITERAL) {
            // the optimizer compares metadata values as strings: only with a string
            comparison.setSubtype((short) 10);
            comparison.setMetadataKey(operand.getChild(1).text);
        } else {
            return null;
        }
        // Operators are numbered eq 0, lt 1, le 2, gt 3, ge 4, relying on the general comparison
        // types lying in lt, le, gt, ge order.
        int operator = p.getType() == GENERAL_EQ ? 0 : p.getType() - GENERAL_LT + 1;
        // When the node operand is on the right, the operator is mirrored: lt 1 becomes 3 (gt), le
        // 2 becomes 4 (ge), gt 3 becomes 1 (lt), and ge 4 becomes 2 (le); eq 0 stays 0.
        if (side == 1 && operator > 0)
            operator = (operator + 1) % 4 + 1; // a < b is b > a
        // The builder type is 9 + 2 × operator, so eq gives 9 and ge gives 17.
        comparison.setType((short) (9 + 2 * operator));
        comparison.setExpr(expr(value));
        return comparison;
    }

    // Function calls

    private Argument call(AstNode n, boolean inTail) {
        // Candidates are tried in order: user functions, external functions from the settings,
        // Java modules, xs constructors, position and last, core functions, and the FunctionTable
        // built-ins.
        QName name = resolve(n.text, defaultFunctionNamespace, n);
        ExpressionInfo info = info(n, name);
        int arity = n.getChildCount();
        String ns = name.getNamespaceURI();
        String local = name.getLocalPart();
        // Looking up by name and arity means a user function shadows any later candidate of the
        // same name and arity.
        UserFunctionDefinition user = userFunctions.get(key(name, arity));
        if (user != null) {
            updating |= user.isUpdating();
            Argument[] args = exprs(n, 0);
            if (user.isExternal())
                return new ExternalFunctionCall(info, name, externalFunction(name, arity), args);
            // A tail call is used only in tail position, only when the callee has no declared
            // return type, and only when the callee is not imported.
            if (inTail && user.getReturnType() == null && !importedFunctions.contains(user))
                return new TailCallExpr(info, user, args);
            return new UserFunctionCall(info, user, args, importedFunctions.contains(user));
        }
        MinetraXQueryExtensionFunctionIf external = externalFunction(name, arity);
        if (external != null)
            return new ExternalFunctionCall(info, name, external, exprs(n, 0));
        JavaModuleBinder javaModule = javaModules.get(ns);
        if (javaModule != null) {
            Argument[] args = exprs(n, 0);
            SequenceType[] types = new SequenceType[args.length];
            for (int i = 0; i < args.length; i++)
                types[i] = args[i].getStaticType();
            // A Java function is chosen by local name and by the static types of the compiled
            // arguments, so overloads resolve at compile time.
            ExternalFunction function = javaModule.findFunction(info, local, types);
            if (function == null)
                throw error(n, "XPST0017", "No function " + local + " with " + arity + " arguments in " + ns);
            return new UserFunctionCall(info, function, scope(), args);
        }
        // xs:T(x) compiles to a cast that accepts an empty operand; any arity but 1, and the type
        // codes rejected in typeExpr, raise XPST0017.
        if (ns.equals(XS)) {
            if (arity != 1)
                throw error(n, "XPST0017", "A constructor function takes one argument: " + n.text);
            short code = AtomicTypes.getTypeCode(local);
            if (code < 0 || code == 348 || code == 333)
                throw error(n, "XPST0017", "Unknown function " + n.text);
            return new CastExpr(info, false, expr(n.getChild(0)), code, true,
                    code == 332 ? new HashMap<String, String>(namespaces) : null);
        }
        int kind = FunctionTable.getFunctionKind(name, arity);
        if (kind == 1 || kind == 2) {
            // position() and last() read the focus
            if (n.positionalVar == null || n.varDecl == moduleFocus)
                return literal(info, new IntegerValue(1));
            // position() becomes a reference to the focus's positional variable.
            if (kind == 1)
                return variable(n.positionalVar, n);
            // The size slot is allocated once per focus and shared by every last() on that focus;
            // filter and path pick it up afterwards through lastSlot.
            Integer slot = lastSlots.get(n.varDecl);
            if (slot == null) {
                slot = nextSlot++;
                lastSlots.put(n.varDecl, slot);
            }
            return new VariableRef(info, slot);
        }
        List<Argument> args = new ArrayList<Argument>(Arrays.asList(exprs(n, 0)));
        // context-item() is a reference to the focus itself.
        if (kind == 16 && local.equals("context-item"))
            return variable(n.varDecl, n);
        // The focus is appended as the implicit argument. For example, string() with no argument
        // is looked up below with arity 1.
        if ((kind == 3 || kind == 16) && ns.equals(FN) && !local.equals("last") && !local.equals("position"))
            args.add(variable(n.varDecl, n)); // the focus is the implicit argument
        Argument[] argArray = args.toArray(new Argument[args.size()]);
        // Core and built-in functions are looked up by the final argument count, which may be one
        // more than the written arity.
        int code = CoreFunctionCall.lookup(name, argArray.length);
        if (code >= 0) {
            Argument e = new CoreFunctionCall(info, code, argArray);
            if (code == CoreFunctionCall.ROOT)
                orders.put(e, SINGLE);
            return e;
        }
        FunctionDefinition builtin = FunctionTable.lookup(name, argArray.length);
        if (builtin == null)
            throw error(n, "XPST0017", "Unknown function " + n.text + " with " + arity + " arguments");
        updating |= builtin.isUpdating();
        Argument e = new UserFunctionCall(info, builtin, scope(), argArray);
        // doc() and collection() give DISJOINT results, so child steps after them need no sort.
        if (ns.equals(FN) && (local.equals("doc") || local.equals("collection")))
            orders.put(e, DISJOINT);
        return e;
    }

    /**
     * Each scope gets its own copy of the current namespaces, so later changes to the map do not
     * reach it.
     */
    private Prolog.Scope scope() {
        return new Prolog.Scope(new HashMap<String, String>(namespaces));
    }

    // Constructors

    private Argument directElement(AstNode n, ExpressionInfo info) {
        // The outer map and default namespace are saved so the finally block can restore them,
        // even when compiling the element throws.
        Map<String, String> outer = namespaces;
        Map<String, String> declared = new LinkedHashMap<String, String>();
        String outerDefault = defaultElementNamespace;
        for (AstNode child : n) {
            if (child.getType() == NAMESPACE_ATTR) {
                // The map is copied only on the first namespace attribute, so an element without
                // any keeps the outer map.
                if (declared.isEmpty())
                    namespaces = new HashMap<String, String>(outer);
                declared.put(child.text, child.value);
                // xmlns="..." (empty prefix) sets the default element namespace instead of a
                // prefix.
                if (child.text.length() == 0)
                    defaultElementNamespace = child.value;
                else
                    namespaces.put(child.text, child.value);
            }
        }
        try {
            QName name = resolve(n.text, defaultElementNamespace, n);
            List<QName> attributeNames = new ArrayList<QName>();
            List<Object[]> attributeValues = new ArrayList<Object[]>();
            List<Argument> content = new ArrayList<Argument>();
            StringBuilder text = null;
            for (AstNode child : n) {
                switch (child.getType()) {
                case NAMESPACE_ATTR:
                    break;
                case ATTRIBUTE:
                    QName attributeName = resolve(child.text, "", child);
                    // Attribute names are compared after resolution, so p:a and q:a with both
                    // prefixes bound to the same URI count as duplicates.
                    if (attributeNames.contains(attributeName))
                        throw error(child, "XQST0040", "Duplicate attribute " + child.text);
                    attributeNames.add(attributeName);
                    Object[] parts = new Object[child.getChildCount()];
                    for (int i = 0; i < parts.length; i++) {
                        AstNode part = child.getChild(i);
                        // An attribute value is a mix of plain strings for literal text and
                        // compiled expressions for enclosed parts.
                        parts[i] = part.getType() == TEXT ? part.text : expr(part.getChild(0));
                    }
                    attributeValues.add(parts);
                    break;
                case CDATA_SECTION:
                    content.add(new CdataConstructor(info(child), child.text));
                    break;
                case TEXT:
                    // Boundary whitespace is dropped under boundary-space strip; the break also
                    // resets text, which ends any text run.
                    if (child.flags == AstNode.BOUNDARY && boundarySpaceStrip)
                        break;
                    // Adjacent TEXT children share one slot in content. For example, "a" then "b"
                    // replace that slot with a single constructor of "ab".
                    if (text == null) {
                        text = new StringBuilder();
                        content.add(null);
                    }
                    text.append(child.text);
                    content.set(content.size() - 1, new TextConstructor(info(child),
                            literal(info(child), new StringValue(text.toString()))));
                    // continue skips the reset below, so the next TEXT child appends to the same
                    // run.
                    continue;
                case ENCLOSED:
                    content.add(expr(child.getChild(0)));
                    break;
                default:
                    content.add(expr(child));
                }
                // Any other child ends the current text run.
                text = null;
            }
            // A single content item is used as is; otherwise, or for empty content, the items are
            // wrapped in a ChildExpression.
            Argument contentExpr = content.size() == 1 ? content.get(0)
                    : new ChildExpression(info, content.toArray(new Argument[content.size()]));
            Argument e = new ElementConstructor(info, name, null, declared, attributeNames.toArray(new QName[attributeNames.size()]),
                    attributeValues.toArray(new Object[attributeValues.size()][]), contentExpr, constructionPreserve,
                    new Prolog.Scope(namespaces));
            orders.put(e, SINGLE);
            return e;
        } finally {
            // Restores the outer namespaces, so declarations on this element do not leak into its
            // following siblings.
            namespaces = outer;
            defaultElementNamespace = outerDefault;
        }
    }

    private Argument computedElement(AstNode n, ExpressionInfo info) {
        // A name written in the query resolves now; otherwise child 0 is the name expression and
        // the content moves to child 1.
        QName name = n.text != null ? resolve(n.text, defaultElementNamespace, n) : null;
        Argument nameExpr = n.text == null ? expr(n.getChild(0)) : null;
        int contentIndex = n.text == null ? 1 : 0;
        Argument content = n.getChildCount() > contentIndex ? expr(n.getChild(contentIndex)) : new ChildExpression(info, new Argument[0]);
        Map<String, String> inScope = new HashMap<String, String>(namespaces);
        // The copied scope maps the empty prefix to the default element namespace, for a name
        // computed at run time.
        inScope.put("", defaultElementNamespace);
        Argument e = new ElementConstructor(info, name, nameExpr, new LinkedHashMap<String, String>(), new QName[0],
                new Object[0][], content, constructionPreserve, new Prolog.Scope(inScope));
        orders.put(e, SINGLE);
        return e;
    }

    private Argument computedNamed(AstNode n, ExpressionInfo info) {
        boolean attribute = n.getType() == COMPUTED_ATTRIBUTE;
        // An unprefixed attribute name gets no namespace; a processing-instruction target is taken
        // as a plain local name.
        QName name = n.text == null ? null : attribute ? resolve(n.text, "", n) : new QName(n.text);
        Argument nameExpr = n.text == null ? expr(n.getChild(0)) : null;
        int contentIndex = n.text == null ? 1 : 0;
        Argument content = n.getChildCount() > contentIndex ? expr(n.getChild(contentIndex)) : new ChildExpression(info, new Argument[0]);
        Map<String, String> inScope = new HashMap<String, String>(namespaces);
        if (attribute)
            return new AttributeConstructor(info, new Prolog.Scope(inScope), nameExpr, content, name);
        return new NodeConstructor(info, NodeConstructor.PROCESSING_INSTRUCTION, name, nameExpr, new Prolog.Scope(inScope), content,
                false);
    }

    // Updates

    private Argument update(AstNode n, ExpressionInfo info) {
        // Any update expression marks the module as updating.
        updating = true;
        switch (n.getType()) {
        case DELETE:
            return new DeleteExpression(info, expr(n.getChild(0)));
        case REPLACE:
            return new ReplaceExpr(info, expr(n.getChild(0)), expr(n.getChild(1)), n.flags == AstNode.VALUE_OF);
        case INSERT:
            // The insert's flags are passed on unchanged as its mode.
            return new UpdateExpr(info, UpdateExpr.INSERT, n.flags, expr(n.getChild(0)), expr(n.getChild(1)), null);
        default:
            // A rename gets a namespace scope for the new name it resolves at run time.
            return new UpdateExpr(info, UpdateExpr.RENAME, 0, expr(n.getChild(0)), expr(n.getChild(1)), scope());
        }
    }

    // Types

    private SequenceType sequenceType(AstNode n) {
        return sequenceType(n, n.flags);
    }

    /** Builds the SequenceType of a SEQUENCE_TYPE node, or of an item type node with the occurrence given. */
    private SequenceType sequenceType(AstNode n, int occurrenceFlag) {
        AstNode item = n.getType() == SEQUENCE_TYPE ? n.getChild(0) : n;
        // A SEQUENCE_TYPE node with no child compiles to the empty sequence type.
        if (item == null)
            return SequenceType.EMPTY;
        // The occurrence flag indexes OCCURRENCES, so the flag must be 0 to 3.
        short occurrence = OCCURRENCES[occurrenceFlag];
        switch (item.getType()) {
        case TYPE_ATOMIC:
            return SequenceType.atomicType(atomicType(item), occurrence);
        case TYPE_ITEM:
            return SequenceType.named((short) 507, null, (short) 0, occurrence);
        case TYPE_NODE:
            return SequenceType.named((short) 502, null, (short) 0, occurrence);
        case TYPE_TEXT:
            return SequenceType.named((short) 3, null, (short) 0, occurrence);
        case TYPE_COMMENT:
            return SequenceType.named((short) 8, null, (short) 0, occurrence);
        case TYPE_PI:
            return SequenceType.named((short) 7, item.text == null ? null : new QName(item.text), (short) 0, occurrence);
        case TYPE_DOCUMENT:
            return SequenceType.named((short) 9, null, (short) 0, occurrence);
        case TYPE_ELEMENT:
        case TYPE_SCHEMA_ELEMENT:
        case TYPE_ATTRIBUTE:
        case TYPE_SCHEMA_ATTRIBUTE:
            // A missing name or "*" matches any name; an unprefixed element name takes the default
            // element namespace, while an attribute name takes none.
            boolean element = item.getType() == TYPE_ELEMENT || item.getType() == TYPE_SCHEMA_ELEMENT;
            QName name = item.text == null || item.text.equals("*") ? null
                    : resolve(item.text, element ? defaultElementNamespace : "", item);
            return SequenceType.named((short) (element ? 1 : 2), name, (short) 0, occurrence);
        default:
            throw error(item, "XPST0003", "Unexpected " + AstTypes.nameOf(item.getType()));
        }
    }

    private short atomicType(AstNode atomic) {
        // Unprefixed type names resolve against the default element namespace, and only the xs
        // namespace gives a type code.
        QName name = resolve(atomic.text, defaultElementNamespace, atomic);
        short code = name.getNamespaceURI().equals(XS) ? AtomicTypes.getTypeCode(name.getLocalPart()) : -1;
        // A negative code or one above 348 raises XPST0051.
        if (code < 0 || code > 348)
            throw error(atomic, "XPST0051", "Unknown atomic type " + atomic.text);
        return code;
    }

    /** SequenceType's occurrence codes by the occurrence flags of AstNode. */
    private static final short[] OCCURRENCES = { 0, 3, 1, 2 };

    // Names and errors

    private QName resolve(String lexical, String defaultNamespace, AstNode at) {
        // "a:b" with a bound to U gives QName(U, "b", "a"); a name with no colon takes the given
        // default namespace with an empty prefix.
        int colon = lexical.indexOf(':');
        if (colon < 0)
            return new QName(defaultNamespace, lexical);
        String prefix = lexical.substring(0, colon);
        return new QName(namespace(prefix, at), lexical.substring(colon + 1), prefix);
    }

    private String namespace(String prefix, AstNode at) {
        String uri = namespaces.get(prefix);
        if (uri == null)
            throw error(at, "XPST0081", "Undeclared namespace prefix " + prefix);
        return uri;
    }

    private ExpressionInfo info(AstNode n) {
        return info(n, null);
    }

    private ExpressionInfo info(AstNode n, QName function) {
        // The static context and option setting current at the call are captured, so nodes
        // compiled during the prolog carry the first static context.
        return new ExpressionInfo(staticContext, options.getCurrentSetting(), location, n.line, n.column, function);
    }

    /**
     * Returns the exception rather than throwing it, so callers write "throw error(...)".
     */
    private MinetraXQueryParseException error(AstNode at, String code, String message) {
        return new MinetraXQueryParseException(info(at), code, message);
    }

    // XQuery Full Text

    private FTSelection ftSelection(AstNode n) {
        // Nested FT_WORDS and FT_MILD_NOT children become the operands; other children are options
        // or the search expression.
        List<FTSelection> operands = new ArrayList<FTSelection>();
        for (AstNode child : n)
            if (child.getType() == FT_WORDS || child.getType() == FT_MILD_NOT)
                operands.add(ftSelection(child));
        FTOptions options = ftOptions(n);
        // A words node searches for the value of its child 0 expression.
        if (n.getType() == FT_WORDS)
            return new FullTextSearchExpression(expr(n.getChild(0)), options);
        // For a mild-not, the first operand is searched and the remaining operands are excluded.
        return new MildNotExpression(operands.get(0), operands.subList(1, operands.size()), options);
    }

    /** The options written on a selection; the rest come from the enclosing selection. */
    private FTOptions ftOptions(AstNode n) {
        int wildcards = -1;
        boolean ordered = false;
        Argument from = null;
        Argument to = null;
        for (AstNode option : n) {
            if (option.getType() != FT_OPTION)
                continue;
            if (option.text.equals("ordered")) {
                ordered = true;
            } else if (option.text.equals("distance")) {
                // Distance bounds: "most" n gives 0 to n, "least" n gives n with no upper end,
                // "from" gives child 0 to child 1, and any other mode gives exactly n.
                Argument bound = expr(option.getChild(0));
                from = option.value.equals("most") ? literal(info(option), new IntegerValue(0)) : bound;
                to = option.value.equals("least") ? null : option.value.equals("from") ? expr(option.getChild(1)) : bound;
            } else {
                // Option text "wildcards" gives 1, any other option gives 0, and no option leaves
                // -1.
                wildcards = option.text.equals("wildcards") ? 1 : 0;
            }
        }
        // Positional filters are created only when ordered or a distance was given; otherwise null
        // is passed.
        FTOptions.PositionalFiltersOption filters = ordered || from != null ? new FTOptions.PositionalFiltersOption(ordered, from, to)
                : null;
        // For a words node, the first argument is the node's flags minus one; for other selections
        // it is -1.
        return FTOptions.create(n.getType() == FT_WORDS ? n.flags - 1 : -1, wildcards, filters);
    }
}
