/*
 * Evaluates one arithmetic operator over atomized single-item operands (one operand for the unary
 * forms, where right is null) and wraps the single result in a ValueSequence. The operand method
 * atomizes and checks cardinality, and evaluate picks the Item method by operator code.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.util.Collections;

/**
 * Arithmetic on the atomized operands: +, -, *, div, mod, idiv and unary - and +. An empty
 * operand gives the empty sequence, an untyped value counts as xs:double.
 */
final class ArithmeticExpr extends Argument {
    static final int ADD = 0, SUBTRACT = 1, MULTIPLY = 2, DIVIDE = 3, MODULO = 4, INTEGER_DIVIDE = 5, NEGATE = 6, PLUS = 7;

    private final int operator;
    private final Argument left;
    private final Argument right;

    ArithmeticExpr(ExpressionInfo info, int operator, Argument left, Argument right) {
        super(info);
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    @Override
    public ItemSequence evaluate(DynamicContext context, boolean ordered) {
        Item a = operand(left, context);
        Item b = right == null ? null : operand(right, context);
        // Both operands are evaluated before this check; an empty left, or an empty right when
        // there is one, gives an empty result.
        if (a == null || right != null && b == null)
            return new ValueSequence(info, context, Collections.<Item>emptyList());
        Item result;
        switch (operator) {
        case ADD:
            result = a.add(info, b);
            break;
        case SUBTRACT:
            result = a.subtract(info, b);
            break;
        case MULTIPLY:
            result = a.multiply(info, b);
            break;
        case DIVIDE:
            result = a.divide(info, b);
            break;
        case MODULO:
            result = a.modulo(info, b);
            break;
        case INTEGER_DIVIDE:
            result = a.integerDivide(info, b);
            break;
        case NEGATE:
            // Negation multiplies by -1, so an integer 5 gives -5; PLUS falls to the default
            // branch and returns the operand unchanged.
            result = a.multiply(info, new IntegerValue(-1));
            break;
        default:
            result = a;
        }
        return new ValueSequence(info, context, Collections.singletonList(result));
    }

    private Item operand(Argument operand, DynamicContext context) {
        ItemSequence values = operand.evaluate(context, false).atomize();
        Item item = values.nextItem();
        if (item == null)
            return null;
        // A second item means the operand has two or more items, which raises XPTY0004.
        if (values.nextItem() != null)
            throw new MinetraXQueryTypeException(info, "XPTY0004", "An arithmetic operand has more than one item");
        // An untyped value is converted to xs:double before the operator sees it.
        if (item.getNodeType() == Item.UNTYPED_ATOMIC)
            return ValueConverter.convert(item, Item.DOUBLE, null, info);
        return item;
    }
}
