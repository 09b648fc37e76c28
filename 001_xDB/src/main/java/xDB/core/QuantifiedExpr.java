/*
 * Evaluates a quantified expression by trying every combination of range bindings depth-first.
 * Evaluation stops at the first binding that decides the result.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryTypeException;

/** some / every $v in E (, ...) satisfies S. */
final class QuantifiedExpr extends BooleanExpression {
    private final boolean every;
    private final Argument[] ranges;
    private final int[] slots;
    private final SequenceType[] types;
    private final Argument test;

    QuantifiedExpr(ExpressionInfo info, boolean every, Argument[] ranges, int[] slots, SequenceType[] types, Argument test) {
        super(info);
        this.every = every;
        this.ranges = ranges;
        this.slots = slots;
        this.types = types;
        this.test = test;
    }

    @Override
    public boolean evaluateBoolean(DynamicContext context) {
        // satisfied looks for a witness: a true test for some, a false test for every. Some
        // returns that finding, and every returns its negation. With an empty range no witness
        // exists, so some gives false and every gives true.
        return satisfied(0, context) != every;
    }

    /** For some: true if a binding satisfies the test; for every: true if one does not. */
    private boolean satisfied(int index, DynamicContext context) {
        if (index == ranges.length)
            return test.evaluate(context, false).getBooleanValue() != every;
        // Each range is evaluated in the context that already binds the earlier variables, so a
        // later range can refer to them.
        ItemSequence items = ranges[index].evaluate(context, false);
        for (Item item = items.nextItem(); item != null; item = items.nextItem()) {
            if (types[index] != null && !types[index].matches(item))
                throw new MinetraXQueryTypeException(info, "XPTY0004", "The value " + item.getXQueryTypeName()
                        + " does not match the declared type " + types[index]);
            DynamicContext child = context.createChildContext();
            // A negative slot means the variable is not bound, but the item still drives the
            // iteration.
            if (slots[index] >= 0)
                child.setVariable(slots[index], item);
            if (satisfied(index + 1, child))
                return true;
        }
        return false;
    }
}
