package xDB.core;

/** Compares syntax tree nodes, without their children. */
final class AstMatcher {
    private AstMatcher() {
    }

    /**
     * Returns true if both nodes have the same type and attributes. References (variables and the
     * context item, function calls by their focus) are equal only when they refer to the same
     * VarDecl; the variables a node binds are not compared.
     */
    static boolean areEqual(AstNode a, AstNode b) {
        if (a.getType() != b.getType() || a.flags != b.flags || a.orderFlags != b.orderFlags
                || !equal(a.text, b.text) || !equal(a.value, b.value))
            return false;
        if (a.getType() == AstTypes.VARREF || a.getType() == AstTypes.FUNCTION_CALL)
            return a.varDecl == b.varDecl && a.positionalVar == b.positionalVar;
        return true;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
