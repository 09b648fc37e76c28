/*
 * Holds a duration made only of months: one constructor passes the month count with zero for the
 * other two parts, the other parses a lexical form, and negate builds a new value with the months
 * negated.
 */
package xDB.core;

/**
 * An xs:yearMonthDuration value (345).
 */
public class YearMonthDurationValue extends DurationValue
{
    public YearMonthDurationValue(int months)
    {
        super(months, 0, 0);
    }

    public YearMonthDurationValue(String lexical)
    {
        super(parse(lexical, (short) 345));
    }

    @Override
    public short getNodeType()
    {
        return 345;
    }

    @Override
    public YearMonthDurationValue asYearMonthDuration()
    {
        return this;
    }

    @Override
    public YearMonthDurationValue negate()
    {
        return new YearMonthDurationValue(-months);
    }
}
