package xDB.core;

/** and / or over the effective boolean values of the operands, left to right, stopping early. */
final class LogicalExpr extends BooleanExpression {
    private final boolean and;
    private final Argument[] operands;

    LogicalExpr(ExpressionInfo info, boolean and, Argument[] operands) {
        super(info);
        this.and = and;
        this.operands = operands;
    }

    @Override
    public boolean evaluateBoolean(DynamicContext context) {
        for (Argument operand : operands)
            if (operand.evaluate(context, false).getBooleanValue() != and)
                return !and;
        return and;
    }
}
