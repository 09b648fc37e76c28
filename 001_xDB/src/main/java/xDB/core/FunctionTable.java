/*
 * Two static registries resolve XPath and extension functions by qualified name. One maps a name
 * plus an exact argument count to an integer kind code, and the other maps a name to the
 * FunctionDefinition objects that implement it. Both maps are filled once by static initializers
 * when the class loads and are only read afterwards, through getFunctionKind and lookup. Names
 * come from two namespaces, the standard XPath functions namespace and a second extension
 * namespace, built by the fn/fnId and minetra/minetraId helpers.
 */
package xDB.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Lookup of kind codes for selected fn and minetra functions by qualified name and arity, and
 * the built-in functions by name (lookup).
 */
public final class FunctionTable {
    // maps a function name and argument count to its function kind code
    private static final HashMap<FuncId, Integer> FUNCTION_KINDS = new HashMap<>(30);

    static {
        // Static initializers run in textual order, so each map already exists when its block
        // fills it; the fn prefix given here plays no part in lookups, because QName equality and
        // hashing use only the namespace URI and local part.
        FUNCTION_KINDS.put(FunctionTable.fnId("unordered", 1), 15);
        FUNCTION_KINDS.put(FunctionTable.fnId("position", 0), 1);
        FUNCTION_KINDS.put(FunctionTable.fnId("root", 0), 3);
        FUNCTION_KINDS.put(FunctionTable.fnId("context-item", 0), 16);
        // Kind codes are shared by different functions (root, lang, base-uri and string all get
        // 3), so a code alone does not identify the function it came from.
        FUNCTION_KINDS.put(FunctionTable.fnId("lang", 1), 3);
        FUNCTION_KINDS.put(FunctionTable.fnId("last", 0), 2);
        FUNCTION_KINDS.put(FunctionTable.fnId("local-name", 0), 16);
        FUNCTION_KINDS.put(FunctionTable.fnId("name", 0), 16);
        FUNCTION_KINDS.put(FunctionTable.fnId("namespace-uri", 0), 16);
        FUNCTION_KINDS.put(FunctionTable.fnId("normalize-space", 0), 16);
        FUNCTION_KINDS.put(FunctionTable.fnId("base-uri", 0), 3);
        FUNCTION_KINDS.put(FunctionTable.fnId("number", 0), 16);
        FUNCTION_KINDS.put(FunctionTable.fnId("not", 1), 11);
        FUNCTION_KINDS.put(FunctionTable.fnId("exists", 1), 12);
        FUNCTION_KINDS.put(FunctionTable.fnId("empty", 1), 13);
        FUNCTION_KINDS.put(FunctionTable.fnId("distinct-values", 1), 18);
        FUNCTION_KINDS.put(FunctionTable.fnId("string", 0), 3);
        FUNCTION_KINDS.put(FunctionTable.fnId("string-length", 0), 3);
        FUNCTION_KINDS.put(FunctionTable.fnId("id", 1), 16);
        FUNCTION_KINDS.put(FunctionTable.minetraId("input", 0), 10);
        // Both fts arities, 2 and 3, map to 14; any other argument count for fts gets the default
        // 0 from getFunctionKind.
        FUNCTION_KINDS.put(FunctionTable.minetraId("fts", 2), 14);
        FUNCTION_KINDS.put(FunctionTable.minetraId("fts", 3), 14);
        FUNCTION_KINDS.put(FunctionTable.minetraId("metadata", 2), 17);
    }

    // the built-in functions by name; the argument count picks among those of one name
    private static final HashMap<QName, List<FunctionDefinition>> FUNCTIONS = new HashMap<>();

    static {
        // Order matters only within one name: lookup returns the first definition whose
        // acceptsArgCount passes.
        register(fn("base-uri"), new BaseUriFunction());
        register(fn("implicit-timezone"), new BaseUriFunction2());
        register(fn("compare"), new CollateCompareFunction());
        register(fn("current-date"), new CurrentDateFunction());
        register(fn("current-dateTime"), new CurrentDateTimeFunction());
        register(fn("current-time"), new CurrentTimeFunction());
        register(fn("seconds-from-time"), new DecimalSecondsFunction());
        register(fn("doc-available"), new DocAvailable());
        // One DocFunction class serves both doc and collection, told apart by the constructor
        // flag; MinMaxFunction is shared the same way by min and max.
        register(fn("doc"), new DocFunction(true));
        register(fn("collection"), new DocFunction(false));
        register(fn("timezone-from-date"), new DurationToTimeFunction());
        register(fn("error"), new ErrorFunction());
        register(fn("false"), new FalseFunction());
        register(fn("hours-from-duration"), new HourFunction());
        register(fn("insert-before"), new InsertBeforeFactory());
        register(fn("lower-case"), new LowerCaseFunction());
        register(fn("min"), new MinMaxFunction(true));
        register(fn("max"), new MinMaxFunction(false));
        register(fn("month-from-date"), new MonthFunction());
        register(fn("namespace-uri-from-QName"), new NamespaceUriFunction());
        register(fn("name"), new NodeNameFunction());
        register(fn("normalize-space"), new NormalizeSpaceFunction());
        register(fn("one-or-more"), new OneOrMoreFunction());
        register(fn("put"), new PutFunction());
        register(fn("resolve-QName"), new QNameResolveFunction());
        register(fn("remove"), new RemoveNthFunction());
        register(fn("resolve-uri"), new ResolveUriFunction());
        register(fn("string-length"), new StringLengthFunction());
        register(fn("string-to-codepoints"), new StringToCodePointsFunction());
        register(fn("translate"), new TranslateFunction());
        register(fn("lang"), new LangFunction());
        register(fn("id"), new IdFunction());
        register(fn("unordered"), new UnorderedFunction());
        register(fn("zero-or-one"), new ZeroOrOneFunction());
        register(minetra("insert-document"), new InsertDocumentFunction());
        register(minetra("move-nodes"), new MoveNodesFunction());
        register(minetra("replace"), new ReplaceExpression());
        register(minetra("replace-value-of"), new ReplaceValueExpression());
        register(minetra("java"), new MinetraJavaFunction());
        register(minetra("highlight"), new HighlightFunction());
        register(minetra("fts"), new FtsFunction());
        register(minetra("node-kind"), new NodeKindFunction());
        register(minetra("document-name"), new DocumentNameFunction());
        register(minetra("version"), new MinetraVersionFunction());
        register(minetra("resolve-link"), new SingleArgBooleanFunction());
        register(minetra("equal"), new EqualsFunction());
        register(minetra("input"), new InputFunction());
        // the operators of the function library under their names there
        register(minetra("add-yearMonthDuration-to-dateTime"), new BinaryArgFunction());
        register(minetra("add-dayTimeDuration-to-dateTime"), new BinaryPairFunction());
        register(minetra("add-yearMonthDuration-to-date"), new TwoArgFunction());
        register(minetra("numeric-unary-plus"), new IdentityFunction());
        register(minetra("to"), new ToSequenceFunction());
        // The array index becomes the operator code handed to NumericArithmeticExpr, so
        // numeric-add gets 0 and numeric-integer-divide gets 5; reordering the array changes the
        // code each name is registered with.
        String[] arithmetic = { "numeric-add", "numeric-subtract", "numeric-multiply", "numeric-divide", "numeric-mod",
            "numeric-integer-divide" };
        for (short op = 0; op < arithmetic.length; op++) {
            register(minetra(arithmetic[op]), new NumericArithmeticExpr(op, (short) 450));
        }
    }

    /**
     * No instances; the class only holds the static tables.
     */
    private FunctionTable() {
    }

    private static QName fn(String localName) {
        return new QName("http://www.w3.org/2005/xpath-functions", localName);
    }

    private static QName minetra(String localName) {
        return new QName("http://www.x-hive.com/2001/08/xquery-functions", localName);
    }

    /**
     * Appends to the per-name list and creates the list on first use, so a second registration
     * under one name adds an alternative instead of replacing the first.
     */
    private static void register(QName name, FunctionDefinition function) {
        FUNCTIONS.computeIfAbsent(name, n -> new ArrayList<>()).add(function);
    }

    /**
     * The built-in function of that name accepting that many arguments, or null.
     */
    public static FunctionDefinition lookup(QName name, int nargs) {
        // Returns the first definition, in registration order, that accepts nargs; an unknown name
        // and a known name with no matching arity both give null, so the result cannot tell the
        // two apart.
        List<FunctionDefinition> functions = FUNCTIONS.get(name);
        if (functions != null) {
            for (FunctionDefinition function : functions) {
                if (function.acceptsArgCount(nargs)) {
                    return function;
                }
            }
        }
        return null;
    }

    /**
     * Kind code for an exact name and arity pair, or 0 when the pair is not registered; for
     * example, fn:position with 0 arguments gives 1, but with 1 argument gives 0.
     */
    public static int getFunctionKind(QName qname, int nargs) {
        Integer res = FUNCTION_KINDS.get(new FuncId(qname, nargs));
        return res == null ? 0 : res;
    }

    private static FuncId fnId(String localName, int nargs) {
        return new FuncId(new QName("http://www.w3.org/2005/xpath-functions", localName, "fn"), nargs);
    }

    private static FuncId minetraId(String localName, int nargs) {
        return new FuncId(new QName("http://www.x-hive.com/2001/08/xquery-functions", localName, "minetra"), nargs);
    }

    /**
     * Immutable map key pairing a QName with an arity; equals and hashCode use only these two
     * fields, so a freshly built FuncId finds the entry stored under an equal one.
     */
    private static final class FuncId {
        private final QName name;
        private final int arity;

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof FuncId)) {
                return false;
            }
            FuncId fid = (FuncId)obj;
            return this.arity == fid.arity && this.name.equals(fid.name);
        }

        @Override
        public int hashCode() {
            // Equal keys have equal name hashes and arities, which keeps this consistent with
            // equals.
            return this.name.hashCode() ^ this.arity;
        }

        private FuncId(QName name, int nargs) {
            this.name = name;
            this.arity = nargs;
        }
    }
}
