/*
 * Evaluates the left operand once, then lazily runs the right operand for every left item in its
 * own child context, with focus, position and size bound in slots. The anonymous sequence flattens
 * those per-item results into one stream and checks node/atomic consistency across all of them.
 * When sort is set, the whole stream is collected before it is reordered.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.util.List;

/**
 * E1/E2 where E2 is not a bare axis step: E2 is evaluated with each node of E1 as the focus.
 * Node results are put in document order without duplicates unless the compiler knows they come
 * that way (then they stream); atomic results stay in order; a mix is XPTY0018.
 */
final class PathExpr extends Argument {
    private final Argument left;
    private final Argument right;
    private final int focusSlot;
    private final int positionSlot;
    private final int lastSlot;
    private final boolean sort;

    PathExpr(ExpressionInfo info, Argument left, Argument right, int focusSlot, int positionSlot, int lastSlot, boolean sort) {
        super(info);
        this.left = left;
        this.right = right;
        this.focusSlot = focusSlot;
        this.positionSlot = positionSlot;
        this.lastSlot = lastSlot;
        this.sort = sort;
    }

    @Override
    public ItemSequence evaluate(final DynamicContext context, final boolean ordered) {
        final ItemSequence focus;
        final int size;
        // The size is only needed when lastSlot is in use, so only then is the left side collected
        // into a list to count it; otherwise it streams. For example, three left nodes give size
        // 3, so each step sees last = 3.
        if (lastSlot >= 0) {
            List<Item> all = ValueSequence.toList(left.evaluate(context, ordered));
            size = all.size();
            focus = new ValueSequence(info, context, all);
        } else {
            size = 0;
            focus = left.evaluate(context, ordered);
        }
        ItemSequence result = new ItemSequence(info, context) {
            private ItemSequence current;
            private int position;
            // Null until the first result item arrives, then fixed to whether that item is a node;
            // every later item, from any focus item, must match it.
            private Boolean nodes;

            @Override
            public Item nextItem() {
                while (true) {
                    if (current != null) {
                        Item item = current.nextItem();
                        if (item != null) {
                            if (nodes == null)
                                nodes = item.isNode();
                            else if (nodes != item.isNode())
                                throw new MinetraXQueryTypeException(info, "XPTY0018",
                                        "The result of a path mixes nodes and atomic values");
                            return item;
                        }
                    }
                    Item item = focus.nextItem();
                    if (item == null)
                        return null;
                    // Each focus item is checked as it is pulled, so a non-node fails only when
                    // the stream reaches it.
                    if (!item.isNode())
                        throw new MinetraXQueryTypeException(info, "XPTY0019", "A path step is applied to "
                                + item.getXQueryTypeName() + ", not a node");
                    // A fresh child context per focus item keeps one item's bindings out of the
                    // next.
                    DynamicContext step = context.createChildContext();
                    if (focusSlot >= 0)
                        step.setVariable(focusSlot, item);
                    if (positionSlot >= 0)
                        step.setVariable(positionSlot, new IntegerValue(++position));
                    if (lastSlot >= 0)
                        step.setVariable(lastSlot, new IntegerValue(size));
                    // On the next pass the loop drains this sequence; once it is exhausted it
                    // pulls the next focus item, and it ends when the focus is empty.
                    current = right.evaluate(step, ordered);
                }
            }

            @Override
            public int getProperties() {
                return 0;
            }
        };
        if (!sort)
            return result;
        return AxisStepExpr.documentOrder(ValueSequence.toList(result), info, context);
    }
}
