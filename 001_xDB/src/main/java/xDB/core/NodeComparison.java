/*
 * Evaluates the node comparisons. Each operand must give at most one node. The is operator
 * compares the two items with equals, while << and >> compare the document order that
 * DocumentOrderComparator.compareLocations gives. The result is a one-item boolean sequence, or
 * the empty sequence.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.util.Collections;

/** Node comparisons: is (0), << (1) and >> (2); an empty operand gives the empty sequence. */
final class NodeComparison extends Argument {
    private final int operator;
    private final Argument left;
    private final Argument right;

    NodeComparison(ExpressionInfo info, int operator, Argument left, Argument right) {
        super(info);
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    @Override
    public ItemSequence evaluate(DynamicContext context, boolean ordered) {
        Item a = node(left.evaluate(context, false));
        Item b = node(right.evaluate(context, false));
        // If either operand is empty the comparison is not made, so an empty right side still
        // gives the empty sequence.
        if (a == null || b == null)
            return new ValueSequence(info, context, Collections.<Item>emptyList());
        boolean result;
        if (operator == 0) {
            result = a.equals(b);
        } else {
            int order = DocumentOrderComparator.compareLocations((DomNode) a, (DomNode) b);
            // For example, if a comes before b then order is negative, so << gives true and >>
            // gives false.
            result = operator == 1 ? order < 0 : order > 0;
        }
        return new ValueSequence(info, context, Collections.singletonList(BooleanItem.valueOf(result)));
    }

    private Item node(ItemSequence sequence) {
        Item item = sequence.nextItem();
        // The second item is read only when the first is not null. An empty sequence returns null,
        // while a non-node or a second item raises XPTY0004.
        if (item != null && (!item.isNode() || sequence.nextItem() != null))
            throw new MinetraXQueryTypeException(info, "XPTY0004", "A node comparison needs single nodes");
        return item;
    }
}
