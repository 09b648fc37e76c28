package xDB.core;

import java.util.Collections;

/** and / or over the effective boolean values of the operands, left to right, stopping early. */
final class LogicalExpr extends Argument {
    private final boolean and;
    private final Argument[] operands;

    LogicalExpr(ExpressionInfo info, boolean and, Argument[] operands) {
        super(info);
        this.and = and;
        this.operands = operands;
    }

    @Override
    public ItemSequence evaluate(DynamicContext context, boolean ordered) {
        boolean result = and;
        for (Argument operand : operands) {
            if (operand.evaluate(context, false).getBooleanValue() != and) {
                result = !and;
                break;
            }
        }
        return new ValueSequence(info, context, Collections.singletonList(BooleanItem.valueOf(result)));
    }

    @Override
    public SequenceType getStaticType() {
        return SequenceType.BOOLEAN;
    }
}
