package xDB.core;

/**
 * Base of the expressions with one operand. The first-commit subclasses name the operand
 * differently (operand, expression, left, argument, arg1, ChildExpression); all the fields hold it.
 * Each subclass overrides one of Argument's evaluation and type methods, so this base overrides none.
 */
public class AxisStep extends Argument {
    protected final Argument operand;
    protected final Argument expression;
    protected final Argument left;
    protected final Argument argument;
    protected final Argument arg1;
    /** The operand, under the name ForwardingExpr uses (a field hides the class of that name). */
    protected final Argument ChildExpression;

    public AxisStep(ExpressionInfo info, Argument operand) {
        super(info);
        this.operand = operand;
        this.expression = operand;
        this.left = operand;
        this.argument = operand;
        this.arg1 = operand;
        this.ChildExpression = operand;
    }
}
