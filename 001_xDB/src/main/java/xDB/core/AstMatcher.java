package xDB.core;

import java.util.Objects;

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
                || !Objects.equals(a.text, b.text) || !Objects.equals(a.value, b.value))
            return false;
        if (a.getType() == AstTypes.VARREF || a.getType() == AstTypes.FUNCTION_CALL)
            return a.varDecl == b.varDecl && a.positionalVar == b.positionalVar;
        return true;
    }
}
