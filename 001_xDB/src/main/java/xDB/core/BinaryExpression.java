package xDB.core;

/**
 * Base of the expressions with two operands (leftOperand and rightOperand, also named left and
 * right). Each subclass overrides one of Argument's evaluation and type methods, so this base
 * overrides none.
 */
public class BinaryExpression extends Argument {
    protected final Argument leftOperand;
    protected final Argument rightOperand;
    protected final Argument left;
    protected final Argument right;

    public BinaryExpression(ExpressionInfo info, Argument leftOperand, Argument rightOperand) {
        super(info);
        this.leftOperand = leftOperand;
        this.rightOperand = rightOperand;
        this.left = leftOperand;
        this.right = rightOperand;
    }
}
