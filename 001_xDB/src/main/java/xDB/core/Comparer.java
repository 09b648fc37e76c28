package xDB.core;

/**
 * One pair of a general comparison (=, !=, <, ...): an xs:untypedAtomic operand is cast to
 * xs:double when the other is a number, to xs:string when the other is a string or untyped, and
 * to the other's type otherwise; then the value comparison applies. Operator codes as in
 * ValueComparison.
 */
public final class Comparer
{
    private Comparer()
    {
    }

    public static boolean compare(short op, Item left, Item right, StringCollator collator, ExpressionInfo info)
    {
        Item a = left.isNode() ? (Item) left.getRawValue() : left;
        Item b = right.isNode() ? (Item) right.getRawValue() : right;
        boolean ua = a.getNodeType() == Item.UNTYPED_ATOMIC;
        boolean ub = b.getNodeType() == Item.UNTYPED_ATOMIC;
        if (ua && !ub)
            a = cast(a, b, info);
        else if (ub && !ua)
            b = cast(b, a, info);
        return ValueComparison.compare(op, a, b, collator, info);
    }

    private static Item cast(Item untyped, Item other, ExpressionInfo info)
    {
        if (other.isNumber())
            return ValueConverter.convert(untyped, Item.DOUBLE, null, info);
        if (AtomicTypes.isStringLike(other.getTypeCode()))
            return untyped;
        return ValueConverter.convert(untyped, other.getTypeCode(), null, info);
    }
}
