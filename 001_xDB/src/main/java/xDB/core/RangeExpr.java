/*
 * Evaluates each operand to at most one integer item and then returns a sequence that counts up
 * from the first value to the last, making each item only as it is read. An empty operand gives an
 * empty sequence, and an operand with more than one item or a non-integer item raises XPTY0004.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.util.Collections;

/** E1 to E2: the integers from E1 to E2, empty if E2 is smaller. */
final class RangeExpr extends Argument {
    private final Argument from;
    private final Argument to;

    RangeExpr(ExpressionInfo info, Argument from, Argument to) {
        super(info);
        this.from = from;
        this.to = to;
    }

    @Override
    public ItemSequence evaluate(DynamicContext context, boolean ordered) {
        Item first = integer(from.evaluate(context, false).atomize(), context);
        Item last = integer(to.evaluate(context, false).atomize(), context);
        // An empty operand on either side makes the whole expression empty, before any item is
        // produced.
        if (first == null || last == null)
            return new ValueSequence(info, context, Collections.<Item>emptyList());
        final long end = last.asLong();
        final long start = first.asLong();
        // Nothing is stored: each IntegerValue is made on demand. For 3 to 5 the calls return 3,
        // 4, 5 and then null; for 5 to 3 the first call returns null.
        return new ItemSequence(info, context) {
            private long next = start;

            @Override
            public Item nextItem() {
                return next <= end ? new IntegerValue(next++) : null;
            }

            @Override
            public int getProperties() {
                return 0;
            }
        };
    }

    private Item integer(ItemSequence sequence, DynamicContext context) {
        Item item = sequence.nextItem();
        if (item == null)
            return null;
        // A second item is pulled only to detect it; if one exists, the operand is rejected.
        if (sequence.nextItem() != null)
            throw new MinetraXQueryTypeException(info, "XPTY0004", "An operand of 'to' has more than one item");
        // An untyped atomic value is converted to type 305 first, so the next check can accept it.
        if (item.getNodeType() == Item.UNTYPED_ATOMIC)
            item = ValueConverter.convert(item, (short) 305, null, info);
        if (!item.matchesType((short) 305))
            throw new MinetraXQueryTypeException(info, "XPTY0004", "An operand of 'to' is not an integer: " + item.getXQueryTypeName());
        return item;
    }
}
