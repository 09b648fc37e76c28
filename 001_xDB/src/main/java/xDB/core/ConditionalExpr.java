package xDB.core;

/** if (condition) then a else b, on the effective boolean value of the condition. */
final class ConditionalExpr extends Argument {
    private final Argument condition;
    private final Argument then;
    private final Argument otherwise;

    ConditionalExpr(ExpressionInfo info, Argument condition, Argument then, Argument otherwise) {
        super(info);
        this.condition = condition;
        this.then = then;
        this.otherwise = otherwise;
    }

    @Override
    public ItemSequence evaluate(DynamicContext context, boolean ordered) {
        boolean test = condition.evaluate(context, false).getBooleanValue();
        return (test ? then : otherwise).evaluate(context, ordered);
    }
}
