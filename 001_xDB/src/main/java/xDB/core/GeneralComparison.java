package xDB.core;

import java.util.List;

/**
 * A general comparison (=, !=, <, <=, >, >=): true if some pair of atomized items, one from each
 * operand, compares true. An untyped value is cast to the other value's type: to xs:double against
 * a number, to xs:string against a string or another untyped value.
 */
final class GeneralComparison extends BooleanExpression {
    private final int operator;
    private final Argument left;
    private final Argument right;

    /** operator: 0 lt, 1 le, 2 gt, 3 ge, 4 eq, 5 ne (as ComparisonExpression). */
    GeneralComparison(ExpressionInfo info, int operator, Argument left, Argument right) {
        super(info);
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    @Override
    public boolean evaluateBoolean(DynamicContext context) {
        ItemSequence lefts = left.evaluate(context, false).atomize();
        Item a = lefts.nextItem();
        if (a == null)
            return false;
        List<Item> rights = ValueSequence.toList(right.evaluate(context, false).atomize());
        for (; a != null; a = lefts.nextItem())
            for (Item b : rights)
                if (compare(operator, a, b, null, info))
                    return true;
        return false;
    }

    /** Compares two atomic values with the general comparison's casts of untyped values. */
    static boolean compare(int operator, Item a, Item b, String collation, ExpressionInfo info) {
        boolean untypedA = a.getNodeType() == Item.UNTYPED_ATOMIC;
        boolean untypedB = b.getNodeType() == Item.UNTYPED_ATOMIC;
        if (untypedA && untypedB) {
            a = new StringValue(a.asString());
            b = new StringValue(b.asString());
        } else if (untypedA) {
            a = cast(a, b, info);
        } else if (untypedB) {
            b = cast(b, a, info);
        }
        return ValueComparison.compare(VALUE_COMPARISON_CODES[operator], a, b, null, info);
    }

    /** ValueComparison's codes (0 eq, 1 ne, 2 gt, 3 ge, 4 lt, 5 le) by this class's operators. */
    private static final short[] VALUE_COMPARISON_CODES = { 4, 5, 2, 3, 0, 1 };

    private static Item cast(Item untyped, Item other, ExpressionInfo info) {
        if (other.isNumber())
            return ValueConverter.convert(untyped, Item.DOUBLE, null, info);
        short type = other.getNodeType();
        if (type == Item.STRING || type == Item.ANY_URI)
            return new StringValue(untyped.asString());
        return ValueConverter.convert(untyped, type, null, info);
    }
}
