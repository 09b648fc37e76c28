/*
 * Each evaluation wraps the one stored item in a new single-item sequence; the static type is
 * built from the item's node type.
 */
package xDB.core;

import java.util.Collections;

/** A literal: one constant item. */
final class LiteralExpr extends Argument {
    private final Item value;

    LiteralExpr(ExpressionInfo info, Item value) {
        super(info);
        this.value = value;
    }

    @Override
    public ItemSequence evaluate(DynamicContext context, boolean ordered) {
        return new ValueSequence(info, context, Collections.singletonList(value));
    }

    @Override
    public SequenceType getStaticType() {
        return SequenceType.atomicType(value.getNodeType(), (short) 0);
    }
}
