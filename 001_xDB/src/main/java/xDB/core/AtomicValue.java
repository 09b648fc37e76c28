package xDB.core;

import java.math.BigInteger;

import org.w3c.dom.TypeInfo;

/**
 * Base of the atomic values: adds the numeric operations (zero test, rounding) and the ordering
 * between two atomic values. The defaults suit the values that are not numbers.
 */
public abstract class AtomicValue extends AbstractValue
{
    private static final ClassValue<String> HALF_EVEN = Aliases.of(AtomicValue.class,
            new String[] { "roundHalfEven", "roundHalfToEven" });

    public AtomicValue()
    {
        super();
    }

    public AtomicValue(TypeInfo schemaTypeInfo)
    {
        super(schemaTypeInfo);
    }

    public boolean isZero()
    {
        return asDouble() == 0;
    }

    public int roundToInt()
    {
        return (int) Math.round(asDouble());
    }

    public int ceilingToInt()
    {
        return (int) Math.ceil(asDouble());
    }

    public int floorToInt()
    {
        return (int) Math.floor(asDouble());
    }

    /** Orders this value against another atomic value; XPTY0004 when they cannot be compared. */
    public int compareTo2(AtomicValue other)
    {
        if (this instanceof NumericValue && other instanceof NumericValue)
            return ((NumericValue) this).compareValue((NumericValue) other);
        return ValueComparison.compareBasic(this, other, null);
    }

    public Item abs()
    {
        throw cannotConvert("a number");
    }

    public Item floor()
    {
        throw cannotConvert("a number");
    }

    public Item ceiling()
    {
        throw cannotConvert("a number");
    }

    public Item round()
    {
        throw cannotConvert("a number");
    }

    public Item roundHalfEven()
    {
        if (HALF_EVEN.get(getClass()).equals("roundHalfToEven"))
            return roundHalfToEven();
        return roundTo(BigInteger.ZERO);
    }

    public Item roundHalfToEven()
    {
        if (HALF_EVEN.get(getClass()).equals("roundHalfEven"))
            return roundHalfEven();
        return roundTo(BigInteger.ZERO);
    }

    /** round-half-to-even to the given number of decimal places. */
    public Item roundTo(BigInteger precision)
    {
        throw cannotConvert("a number");
    }

    public AtomicValue copy()
    {
        return this;
    }
}
