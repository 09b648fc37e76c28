package xDB.core;

/**
 * Visitor applied to context nodes; {@code add} tells whether nodes are being added.
 */
public abstract class NodeModifier {
    public final boolean add;

    public NodeModifier(boolean add) {
        this.add = add;
    }

    public abstract void visit(ContextNode node);

}
