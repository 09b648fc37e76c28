package xDB.core;

import java.util.ArrayList;
import java.util.List;

/**
 * E[P]: the items of E for which P holds, P being evaluated with each item as the focus. A
 * numeric P holds when it equals the position, any other its effective boolean value. On a
 * reverse axis step positions count from the end; the items keep their document order.
 */
final class FilterExpr extends Argument {
    private final Argument input;
    private final Argument predicate;
    private final int focusSlot;
    private final int positionSlot;
    private final int lastSlot;
    private final boolean reverse;

    FilterExpr(ExpressionInfo info, Argument input, Argument predicate, int focusSlot, int positionSlot, int lastSlot,
            boolean reverse) {
        super(info);
        this.input = input;
        this.predicate = predicate;
        this.focusSlot = focusSlot;
        this.positionSlot = positionSlot;
        this.lastSlot = lastSlot;
        this.reverse = reverse;
    }

    @Override
    public ItemSequence evaluate(final DynamicContext context, boolean ordered) {
        if (lastSlot < 0 && !reverse) {
            final ItemSequence items = input.evaluate(context, ordered);
            return new ItemSequence(info, context) {
                private int position;

                @Override
                public Item nextItem() {
                    for (Item item = items.nextItem(); item != null; item = items.nextItem())
                        if (accept(context, item, ++position, 0))
                            return item;
                    return null;
                }

                @Override
                public int getProperties() {
                    return 0;
                }
            };
        }
        List<Item> all = ValueSequence.toList(input.evaluate(context, ordered));
        List<Item> kept = new ArrayList<Item>();
        for (int i = 0; i < all.size(); i++)
            if (accept(context, all.get(i), reverse ? all.size() - i : i + 1, all.size()))
                kept.add(all.get(i));
        return new ValueSequence(info, context, kept);
    }

    private boolean accept(DynamicContext context, Item item, int position, int size) {
        DynamicContext focus = context.createChildContext();
        if (focusSlot >= 0)
            focus.setVariable(focusSlot, item);
        if (positionSlot >= 0)
            focus.setVariable(positionSlot, new IntegerValue(position));
        if (lastSlot >= 0)
            focus.setVariable(lastSlot, new IntegerValue(size));
        ItemSequence result = predicate.evaluate(focus, false);
        Item first = result.nextItem();
        if (first == null)
            return false;
        if (!first.isNode() && first.isNumber()) {
            Item second = result.nextItem();
            if (second == null)
                return first.asDouble() == position;
            // more than one item: the effective boolean value raises the error
            return new ValueSequence(info, context, java.util.Arrays.asList(first, second)).getBooleanValue();
        }
        if (first.isNode())
            return true;
        List<Item> rest = ValueSequence.toList(result);
        rest.add(0, first);
        return new ValueSequence(info, context, rest).getBooleanValue();
    }
}
