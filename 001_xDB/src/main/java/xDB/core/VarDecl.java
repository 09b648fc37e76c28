package xDB.core;

/**
 * A variable of the syntax tree: every binding and every reference to it share one VarDecl. The
 * focus of a path step or predicate (its context item and position) is a VarDecl too, named "." and
 * "position()".
 */
public final class VarDecl {
    /** Unique within a module. */
    public final int id;
    /** The name as written, without the '$'. */
    public final String name;
    /** The declared SEQUENCE_TYPE node, or null. */
    public AstNode type;
    /**
     * The variable's slot in its frame (the module or a function body): prolog variables and
     * parameters get theirs where they are declared, other variables at their first reference;
     * -1 while it has none. Slot 0 holds the query's context item.
     */
    public int index = -1;
    /** True when the variable always holds exactly one item. */
    public boolean singleValued;
    /** True when the variable supplies an order of its own (a full-text score). */
    public boolean ordered;

    public VarDecl(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return "$" + name + "#" + id;
    }
}
