package xDB.core;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.math.BigDecimal;

/**
 * The value comparisons. Operator codes: 0 eq, 1 ne, 2 gt, 3 ge, 4 lt, 5 le. Nodes are atomized,
 * xs:untypedAtomic compares as xs:string, numbers of different types are promoted, strings use
 * the collator (Unicode code points when null). XPTY0004 when the types cannot be compared with
 * the operator; a comparison with NaN is false (true for ne).
 */
public final class ValueComparison
{
    private ValueComparison()
    {
    }

    public static boolean compare(short op, Item left, Item right, StringCollator collator, ExpressionInfo info)
    {
        Item a = atomic(left);
        Item b = atomic(right);
        if (!a.isComparable(op, b.getTypeCode()))
            throw new MinetraXQueryTypeException(info, "XPTY0004", "Cannot compare " + a.getXQueryTypeName()
                    + " with " + b.getXQueryTypeName());
        if ((a.isNumber() && Double.isNaN(a.asDouble())) || (b.isNumber() && Double.isNaN(b.asDouble())))
            return op == 1;
        return test(op, a.compareValue(b, collator));
    }

    static boolean test(short op, int c)
    {
        switch (op)
        {
        case 0:
            return c == 0;
        case 1:
            return c != 0;
        case 2:
            return c > 0;
        case 3:
            return c >= 0;
        case 4:
            return c < 0;
        default:
            return c <= 0;
        }
    }

    /** The typed value of a node; xs:untypedAtomic becomes xs:string. */
    static Item atomic(Item item)
    {
        Item v = item.isNode() ? (Item) item.getRawValue() : item;
        return v.getNodeType() == 347 ? new StringValue(v.asString()) : v;
    }

    /** Whether values of the two types (type codes) can be compared with the operator. */
    public static boolean isComparable(short op, short t1, short t2)
    {
        if (AtomicTypes.isNumeric(t1) && AtomicTypes.isNumeric(t2))
            return true;
        if (AtomicTypes.isStringLike(t1) && AtomicTypes.isStringLike(t2))
            return true;
        boolean durations = (t1 == 336 || t1 == 345 || t1 == 346) && (t2 == 336 || t2 == 345 || t2 == 346);
        if (t1 != t2 && !durations)
            return false;
        switch (t1)
        {
        case 301:
        case 337:
        case 338:
        case 339:
            return true;
        case 345:
        case 346:
            if (t1 == t2)
                return true;
            return op == 0 || op == 1;
        default:
            return AtomicTypes.isAtomic(t1) && (op == 0 || op == 1);
        }
    }

    /**
     * Orders two atomic values; strings with the collator, other values through their own
     * comparison (AtomicValue.compareTo2).
     */
    public static int compareAtomic(Item left, Item right, StringCollator collator, ExpressionInfo info)
    {
        Item a = atomic(left);
        Item b = atomic(right);
        if (AtomicTypes.isStringLike(a.getTypeCode()) && AtomicTypes.isStringLike(b.getTypeCode()))
            return (collator == null ? CodePointCollator.getInstance() : collator).compare(a.asString(), b.asString());
        if (a instanceof AtomicValue && b instanceof AtomicValue)
            return ((AtomicValue) a).compareTo2((AtomicValue) b);
        return compareBasic(a, b, info);
    }

    /** The order within the built-in types, with no further dispatch to the value classes. */
    public static int compareBasic(Item a, Item b, ExpressionInfo info)
    {
        short t1 = a.getTypeCode();
        short t2 = b.getTypeCode();
        if (AtomicTypes.isNumeric(t1) && AtomicTypes.isNumeric(t2))
        {
            if (t1 == 302 || t1 == 303 || t2 == 302 || t2 == 303)
                return Double.compare(a.asDouble(), b.asDouble());
            if (t1 == 305 && t2 == 305)
                return a.asInteger().compareTo(b.asInteger());
            BigDecimal d1 = a.asDecimal();
            return d1.compareTo(b.asDecimal());
        }
        if (AtomicTypes.isStringLike(t1) && AtomicTypes.isStringLike(t2))
            return CodePointCollator.getInstance().compare(a.asString(), b.asString());
        if (t1 == 301 && t2 == 301)
            return Boolean.compare(a.asBoolean(), b.asBoolean());
        if (a instanceof AbstractDateTimeValue && b instanceof AbstractDateTimeValue && t1 == t2)
        {
            AbstractDateTimeValue d1 = (AbstractDateTimeValue) a;
            AbstractDateTimeValue d2 = (AbstractDateTimeValue) b;
            int c = Long.compare(d1.getTime(), d2.getTime());
            return c != 0 ? c : Integer.compare(d1.getNanos(), d2.getNanos());
        }
        if (a instanceof DurationValue && b instanceof DurationValue)
        {
            DurationValue d1 = (DurationValue) a;
            DurationValue d2 = (DurationValue) b;
            int c = Integer.compare(d1.getMonths(), d2.getMonths());
            if (c != 0)
                return c;
            c = Long.compare(d1.getTotalSeconds(), d2.getTotalSeconds());
            return c != 0 ? c : Integer.compare(d1.getNanos(), d2.getNanos());
        }
        if (t1 == t2 && AtomicTypes.isAtomic(t1))
            return a.equals(b) ? 0 : (a.asString().compareTo(b.asString()) < 0 ? -1 : 1);
        throw new MinetraXQueryTypeException(info, "XPTY0004", "Cannot compare " + a.getXQueryTypeName() + " with "
                + b.getXQueryTypeName());
    }
}
