/*
 * Concatenates its operands' item sequences lazily: the returned sequence evaluates an operand
 * only after the previous one's items run out, then hands out its items one at a time.
 */
package xDB.core;

/** The comma operator: the items of each operand in turn; no operands is the empty sequence. */
public class ChildExpression extends Argument {
    private final Argument[] operands;

    public ChildExpression(ExpressionInfo info, Argument[] operands) {
        super(info);
        this.operands = operands;
    }

    @Override
    public ItemSequence evaluate(final DynamicContext context, final boolean ordered) {
        return new ItemSequence(info, context) {
            private int next;
            private ItemSequence current;

            @Override
            public Item nextItem() {
                // Loops so that operands giving no items are skipped instead of ending the
                // sequence early.
                while (true) {
                    if (current != null) {
                        Item item = current.nextItem();
                        if (item != null)
                            return item;
                    }
                    if (next == operands.length)
                        return null;
                    // Advancing next first means each operand is evaluated at most once.
                    current = operands[next++].evaluate(context, ordered);
                }
            }

            @Override
            public int getProperties() {
                return 0;
            }
        };
    }
}
