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
        FUNCTION_KINDS.put(FunctionTable.fnId("unordered", 1), 15);
        FUNCTION_KINDS.put(FunctionTable.fnId("position", 0), 1);
        FUNCTION_KINDS.put(FunctionTable.fnId("root", 0), 3);
        FUNCTION_KINDS.put(FunctionTable.fnId("context-item", 0), 16);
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
        FUNCTION_KINDS.put(FunctionTable.minetraId("fts", 2), 14);
        FUNCTION_KINDS.put(FunctionTable.minetraId("fts", 3), 14);
        FUNCTION_KINDS.put(FunctionTable.minetraId("metadata", 2), 17);
    }

    // the built-in functions by name; the argument count picks among those of one name. The
    // classes are named, so that a function class still waiting on another part leaves only its
    // own name unresolved
    private static final HashMap<QName, List<FunctionDefinition>> FUNCTIONS = new HashMap<>();

    static {
        register(fn("base-uri"), "BaseUriFunction");
        register(fn("implicit-timezone"), "BaseUriFunction2");
        register(fn("compare"), "CollateCompareFunction");
        register(fn("current-date"), "CurrentDateFunction");
        register(fn("current-dateTime"), "CurrentDateTimeFunction");
        register(fn("current-time"), "CurrentTimeFunction");
        register(fn("seconds-from-time"), "DecimalSecondsFunction");
        register(fn("doc-available"), "DocAvailable");
        register(fn("doc"), "DocFunction", true);
        register(fn("collection"), "DocFunction", false);
        register(fn("timezone-from-date"), "DurationToTimeFunction");
        register(fn("error"), "ErrorFunction");
        register(fn("false"), "FalseFunction");
        register(fn("hours-from-duration"), "HourFunction");
        register(fn("insert-before"), "InsertBeforeFactory");
        register(fn("lower-case"), "LowerCaseFunction");
        register(fn("min"), "MinMaxFunction", true);
        register(fn("max"), "MinMaxFunction", false);
        register(fn("month-from-date"), "MonthFunction");
        register(fn("namespace-uri-from-QName"), "NamespaceUriFunction");
        register(fn("name"), "NodeNameFunction");
        register(fn("normalize-space"), "NormalizeSpaceFunction");
        register(fn("one-or-more"), "OneOrMoreFunction");
        register(fn("put"), "PutFunction");
        register(fn("resolve-QName"), "QNameResolveFunction");
        register(fn("remove"), "RemoveNthFunction");
        register(fn("resolve-uri"), "ResolveUriFunction");
        register(fn("string-length"), "StringLengthFunction");
        register(fn("string-to-codepoints"), "StringToCodePointsFunction");
        register(fn("translate"), "TranslateFunction");
        register(fn("zero-or-one"), "ZeroOrOneFunction");
        register(minetra("insert-document"), "InsertDocumentFunction");
        register(minetra("move-nodes"), "MoveNodesFunction");
        register(minetra("replace"), "ReplaceExpression");
        register(minetra("replace-value-of"), "ReplaceValueExpression");
        register(minetra("java"), "MinetraJavaFunction");
        register(minetra("highlight"), "HighlightFunction");
        register(minetra("fts"), "FtsFunction");
        register(minetra("node-kind"), "NodeKindFunction");
        register(minetra("document-name"), "NodeNameFunction2");
        register(minetra("version"), "MinetraVersionFunction");
        register(minetra("resolve-link"), "SingleArgBooleanFunction");
        register(minetra("equal"), "EqualsFunction");
        // the operators of the function library under their names there
        register(minetra("add-yearMonthDuration-to-dateTime"), "BinaryArgFunction");
        register(minetra("add-dayTimeDuration-to-dateTime"), "BinaryPairFunction");
        register(minetra("add-yearMonthDuration-to-date"), "TwoArgFunction");
        register(minetra("numeric-unary-plus"), "IdentityFunction");
        register(minetra("to"), "ToSequenceFunction");
        String[] arithmetic = { "numeric-add", "numeric-subtract", "numeric-multiply", "numeric-divide", "numeric-mod",
            "numeric-integer-divide" };
        for (short op = 0; op < arithmetic.length; op++) {
            register(minetra(arithmetic[op]), "NumericArithmeticExpr", op, (short) 450);
        }
    }

    private FunctionTable() {
    }

    private static QName fn(String localName) {
        return new QName("http://www.w3.org/2005/xpath-functions", localName);
    }

    private static QName minetra(String localName) {
        return new QName("http://www.x-hive.com/2001/08/xquery-functions", localName);
    }

    /**
     * Registers an instance of the class (made with the arguments). A class that this build does
     * not hold, because it waits on another part, is left out.
     */
    private static void register(QName name, String className, Object... args) {
        try {
            Object function = Class.forName("xDB.core." + className).getConstructors()[0].newInstance(args);
            FUNCTIONS.computeIfAbsent(name, n -> new ArrayList<>()).add((FunctionDefinition) function);
        } catch (ReflectiveOperationException e) {
            // not in this build
        }
    }

    /**
     * The built-in function of that name accepting that many arguments, or null.
     */
    public static FunctionDefinition lookup(QName name, int nargs) {
        List<FunctionDefinition> functions = FUNCTIONS.get(new QName(name.getNamespaceURI(), name.getLocalPart()));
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
     * Keys compare namespace URI and local name, because QName.equals ignores the prefix. Arity
     * must match too: string with one argument is not listed and returns 0, like any unknown
     * function.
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
     * Map key. equals and hashCode both use name and arity, as HashMap requires.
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
            // fts with 2 and with 3 arguments share a name hash and differ only through the XOR
            // with the arity.
            return this.name.hashCode() ^ this.arity;
        }

        private FuncId(QName name, int nargs) {
            this.name = name;
            this.arity = nargs;
        }
    }
}
