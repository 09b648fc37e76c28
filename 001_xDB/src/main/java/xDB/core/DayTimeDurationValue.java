/*
 * Holds an xs:dayTimeDuration as seconds and nanoseconds, built from those numbers or from a
 * lexical form parsed under the same code that getNodeType returns. The month part passed to the
 * base class is always zero.
 */
package xDB.core;

/**
 * An xs:dayTimeDuration value (346).
 */
public class DayTimeDurationValue extends DurationValue
{
    public DayTimeDurationValue(long seconds, int nanos)
    {
        super(0, seconds, nanos);
    }

    public DayTimeDurationValue(String lexical)
    {
        super(parse(lexical, (short) 346));
    }

    public static DayTimeDurationValue fromSeconds(long seconds, int nanos)
    {
        return new StringItem(seconds, nanos);
    }

    @Override
    public short getNodeType()
    {
        return 346;
    }

    @Override
    public DayTimeDurationValue asDayTimeDuration()
    {
        return this;
    }

    @Override
    public DayTimeDurationValue negate()
    {
        return new StringItem(-seconds, -nanos);
    }
}
