/*
 * Expression step holding a page node and a next node, which goes to the superclass; processing
 * hands the same deserializer and stack to the page node's read and returns its result.
 */
package xDB.core;

import java.io.IOException;

public final class ChainedReadStep extends ExpressionNode {
    private final PageNodeBase target;

    public ChainedReadStep(final PageNodeBase target, final ExpressionNode next) {
        super(next);
        this.target = target;
    }

    @Override
    public ExpressionNode process(final Deserializer deserializer, final ExpressionNode stack) throws IOException {
        return this.target.read(deserializer, stack);
    }
}
