/*
 * Evaluates union, intersect and except: both operands are evaluated into node lists, combined
 * according to the operator code, and the combined list is then handed to documentOrder for its
 * final order.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** union (0), intersect (1) and except (2) of node sequences, in document order without duplicates. */
final class SetExpr extends Argument {
    private final int operator;
    private final Argument left;
    private final Argument right;

    SetExpr(ExpressionInfo info, int operator, Argument left, Argument right) {
        super(info);
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    @Override
    public ItemSequence evaluate(DynamicContext context, boolean ordered) {
        List<Item> a = nodes(left.evaluate(context, ordered));
        List<Item> b = nodes(right.evaluate(context, ordered));
        List<Item> result = new ArrayList<Item>();
        // A union simply appends right after left, so a node in both operands sits twice in the
        // list at this point.
        if (operator == 0) {
            result.addAll(a);
            result.addAll(b);
        } else {
            Set<Item> other = new HashSet<Item>(b);
            // A left node is kept when its presence in b equals operator == 1: intersect keeps
            // nodes found in b, except keeps the others; membership relies on Item's equals and
            // hashCode.
            for (Item node : a)
                if (other.contains(node) == (operator == 1))
                    result.add(node);
        }
        return AxisStepExpr.documentOrder(result, info, context);
    }

    /**
     * Throws XPTY0004 for any item that is not a node, before any combining happens.
     */
    private List<Item> nodes(ItemSequence sequence) {
        List<Item> nodes = ValueSequence.toList(sequence);
        for (Item item : nodes)
            if (!item.isNode())
                throw new MinetraXQueryTypeException(info, "XPTY0004", "An operand of union, intersect or except is not a node");
        return nodes;
    }
}
