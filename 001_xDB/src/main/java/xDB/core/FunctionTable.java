package xDB.core;

import java.util.HashMap;

import javax.xml.namespace.QName;

/**
 * Lookup of kind codes for selected fn and minetra functions by qualified name and arity.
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

    private FunctionTable() {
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
