package xDB.core;

/**
 * An xs:dayTimeDuration value built from its lexical form or from its fields; the time zones of
 * the query options and fn:implicit-timezone / fn:timezone-from-* are of this kind.
 */
public class StringItem extends DayTimeDurationValue
{
    public StringItem(String lexical)
    {
        super(lexical);
    }

    /** Days, hours, minutes, seconds and nanoseconds, each of any size and sign. */
    public StringItem(long days, long hours, long minutes, long seconds, long nanos)
    {
        super(((days * 24 + hours) * 60 + minutes) * 60 + seconds + nanos / 1000000000, (int) (nanos % 1000000000));
    }

    StringItem(long seconds, int nanos)
    {
        super(seconds, nanos);
    }
}
