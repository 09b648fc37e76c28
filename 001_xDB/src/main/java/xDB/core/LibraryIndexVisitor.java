package xDB.core;

/**
 * Visitor of the children of a library that a library index keys (an index build).
 */
public interface LibraryIndexVisitor {

    void visit(ContextNode child);
}
