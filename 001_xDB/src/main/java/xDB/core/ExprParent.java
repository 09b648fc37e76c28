package xDB.core;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

/**
 * A step of the index-pattern tree: the root (type 0, the top a walk starts from: a document of the
 * library, or the root of the context node's tree), or a step on the child (ChildStep), descendant
 * (2) or descendant-or-self (3) axis, with its node test (subtype: the node type, -1 any; QName:
 * the name, null any), its predicate and the next step, which this class calls its parent expression.
 * As a predicate of another step it holds when the walk from the node finds a node.
 */
public class ExprParent extends ExprBase
{
    private final ExprParent next;
    private final ExprBase predicate;

    public ExprParent(short type, ExprParent child, ExprBase pred, boolean negated)
    {
        super(type, negated);
        this.next = child;
        this.predicate = pred;
        if (pred != null)
            getChildList().add(pred);
        if (child != null)
            getChildList().add(child);
    }

    /** The next step of the path, null on the last one. */
    public ExprParent getParentExpr()
    {
        return next;
    }

    public ExprBase getPredicate()
    {
        return predicate;
    }

    /** The root of this step's predicate tree. */
    public ExprBase getRootExpression()
    {
        return predicate;
    }

    public boolean isWalkRequired()
    {
        return next != null;
    }

    public boolean isRoot()
    {
        return getType() == 0;
    }

    public boolean isChildAxis()
    {
        return false;
    }

    /** 0 the top itself (root), 2 child, 3 descendant, 4 descendant-or-self. */
    public short getAxisKind()
    {
        return getType() == 0 ? (short) 0 : (short) (getType() + 1);
    }

    /** Whether the node passes the step's node test. */
    public boolean matchesNode(Node node)
    {
        if (getSubtype() >= 0 && node.getNodeType() != getSubtype())
            return false;
        QName name = getQName();
        return name == null || name.getNamespaceURI().equals(AxisStepExpr.namespaceOf(node))
                && name.getLocalPart().equals(AxisStepExpr.localNameOf(node));
    }

    /** The nodes on the step's axis from the context node, in document order. */
    public Iterator<Node> axis(Node context)
    {
        switch (getAxisKind()) {
        case 0:
            return Collections.singletonList(context).iterator();
        case 2:
            List<Node> children = new ArrayList<Node>();
            for (Node child = context.getFirstChild(); child != null; child = child.getNextSibling())
                children.add(child);
            return children.iterator();
        default:
            return AxisStepExpr.descendants(context, getAxisKind() == 4);
        }
    }

    @Override
    public void setParent(ExprParent forParent)
    {
        super.setParent(forParent);
        if (predicate != null)
            predicate.setParent(this);
        if (next != null)
            next.setParent(this);
    }

    @Override
    public void reset()
    {
        if (predicate != null)
            predicate.reset();
        if (next != null)
            next.reset();
    }

    @Override
    public boolean evaluate(DynamicContext context, PredicateValues[] predicates)
    {
        boolean empty = predicate != null && predicate.evaluate(context, predicates);
        return next != null && next.evaluate(context, predicates) || empty;
    }

    /** As a predicate: whether the walk from the node along this step and the next ones finds a node. */
    @Override
    public double scoreNode(EvalContext result, Item node, ExecutionStep step, int contextPosition)
    {
        return new IndexWalk(result.getPathIterator(), this, node, 1).next() == null ? -1 : 1;
    }

    @Override
    public void collectNames(List<QName> result)
    {
        super.collectNames(result);
        if (predicate != null)
            predicate.collectNames(result);
        if (next != null)
            next.collectNames(result);
    }

    /** Prints the path from this step: root/descendant::item[@n = "1"]/child::name. */
    @Override
    public void writeTo(PrintWriter printStream, boolean asStep)
    {
        if (getType() == 0) {
            printStream.print("root");
        } else {
            printStream.print('/');
            printStream.print(getTypeAsString());
            printStream.print("::");
            printStream.print(getQName() == null ? getSubtype() == 1 ? "*" : "node()" : getQName().toString());
        }
        if (predicate != null) {
            printStream.print('[');
            predicate.printTo(printStream, false);
            printStream.print(']');
        }
        if (next != null)
            next.printTo(printStream, true);
    }
}
