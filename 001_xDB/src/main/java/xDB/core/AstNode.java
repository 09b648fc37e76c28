package xDB.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A node of the XQuery syntax tree that XQueryParser builds and AstRewriter rewrites. The node
 * types and what each one holds are listed in AstTypes.
 */
public final class AstNode implements Iterable<AstNode> {
    /** Flag values; see AstTypes for the node types that use them. */
    public static final int EXTERNAL = 1, UPDATING = 2, BOUNDARY = 1, DEFAULT_ELEMENT = 1, LAX = 1, STRICT = 2,
            VALUE_OF = 1, NILLABLE = 1;
    /** The flags of INSERT. */
    public static final int INTO = 0, INTO_FIRST = 1, INTO_LAST = 2, BEFORE = 3, AFTER = 4;
    /** The occurrence flags of SEQUENCE_TYPE. */
    public static final int ONE = 0, ZERO_OR_ONE = 1, ZERO_OR_MORE = 2, ONE_OR_MORE = 3;
    /** The orderFlags of ORDER_SPEC. */
    public static final int DESCENDING = 1, EMPTY_GREATEST = 2, EMPTY_LEAST = 4;

    private int type;
    private final List<AstNode> children = new ArrayList<AstNode>(2);

    /** The variable the node binds or refers to, or the focus it is evaluated with. */
    public VarDecl varDecl;
    /** The positional variable of a for clause, or the position of a focus. */
    public VarDecl positionalVar;
    /** The score variable of a for clause. */
    public VarDecl scoreVar;
    /** On an order by: it is stable, and the clauses before it keep their order. */
    public boolean sorted;
    /** Set by AstRewriter: the order spec a condition supplies (1-based), 0 on the clause that supplies it. */
    public int orderIndex = -1;
    public int orderFlags;
    /** The name, literal or other text of the node. */
    public String text;
    /** A second text, such as a namespace URI. */
    public String value;
    public int flags;
    public int line;
    public int column;

    public AstNode(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** Returns the child at the index, or null. */
    public AstNode getChild(int index) {
        return index < children.size() ? children.get(index) : null;
    }

    public void setChild(int index, AstNode child) {
        if (index == children.size())
            children.add(child);
        else
            children.set(index, child);
    }

    public int getChildCount() {
        return children.size();
    }

    public void deleteChild(int index) {
        children.remove(index);
    }

    public void addChild(AstNode child) {
        children.add(child);
    }

    public void clearChildren() {
        children.clear();
    }

    public List<AstNode> getChildren() {
        return children;
    }

    public Iterator<AstNode> iterator() {
        return children.iterator();
    }

    /** Returns a node of the same type and attributes, without children. */
    public AstNode cloneShell() {
        AstNode copy = new AstNode(type);
        copy.copyAttributesFrom(this);
        return copy;
    }

    /** Takes over every attribute of the other node except its type and children. */
    public void copyAttributesFrom(AstNode other) {
        varDecl = other.varDecl;
        positionalVar = other.positionalVar;
        scoreVar = other.scoreVar;
        sorted = other.sorted;
        orderIndex = other.orderIndex;
        orderFlags = other.orderFlags;
        text = other.text;
        value = other.value;
        flags = other.flags;
        line = other.line;
        column = other.column;
    }

    /** Returns the variables that the variable references in this subtree refer to. */
    public Set<VarDecl> referencedVars() {
        Set<VarDecl> vars = new HashSet<VarDecl>();
        collectVars(vars);
        return vars;
    }

    private void collectVars(Set<VarDecl> vars) {
        if (type == AstTypes.VARREF)
            vars.add(varDecl);
        for (AstNode child : children)
            child.collectVars(vars);
    }

    /** Prints the tree as (TYPE $variable text child...). */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(AstTypes.nameOf(type));
        switch (type) {
        case AstTypes.FOR: case AstTypes.LET: case AstTypes.SOME: case AstTypes.EVERY: case AstTypes.CASE: case AstTypes.DEFAULT:
        case AstTypes.DECL_VARIABLE: case AstTypes.PARAM:
            if (varDecl != null)
                sb.append(" $").append(varDecl.name);
            break;
        case AstTypes.VARREF:
            sb.append(varDecl.name.equals(".") ? " " : " $").append(varDecl.name);
            break;
        default:
        }
        if (text != null)
            sb.append(' ').append(text);
        for (AstNode child : children)
            sb.append(' ').append(child);
        return sb.append(')').toString();
    }
}
