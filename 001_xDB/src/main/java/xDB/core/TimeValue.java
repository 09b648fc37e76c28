/*
 * Holds an xs:time value (node type 338) in the date-time fields of AbstractDateTimeValue. Every
 * constructor, and fromLocal, pins the date fields to one fixed day. Comparisons and duration
 * arithmetic therefore work on the time of day alone.
 */
package xDB.core;

import java.time.LocalDateTime;

import org.w3c.dom.TypeInfo;

/**
 * An xs:time value (338). Its date fields are 1972-12-31, as the comparison rules ask.
 */
public class TimeValue extends AbstractDateTimeValue
{
    public TimeValue(int hour, int minute, int second, int nanos, int tzOffset, boolean tzSpecified, boolean tzZ)
    {
        this.year = 1972;
        this.month = 12;
        this.day = 31;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.nanos = nanos;
        this.tzOffset = tzOffset;
        this.tzSpecified = tzSpecified;
        this.tzZ = tzZ;
    }

    public TimeValue(String s)
    {
        this(null, s);
    }

    public TimeValue(TypeInfo schemaTypeInfo, String s)
    {
        super(schemaTypeInfo);
        ParsedDate d = parseDate(338, s);
        year = 1972;
        month = 12;
        day = 31;
        // An hour of 24 (24:00:00) is stored as 0, so it equals midnight 00:00:00.
        hour = d.hour == 24 ? 0 : d.hour;
        minute = d.minute;
        second = d.second;
        nanos = d.nanos;
        tzOffset = d.tzOffset;
        tzSpecified = d.tzSpecified;
        tzZ = d.tzZ;
    }

    @Override
    public short getNodeType()
    {
        return 338;
    }

    @Override
    public String toString()
    {
        return timeString() + timeZoneString();
    }

    @Override
    public TimeValue copy()
    {
        return new TimeValue(hour, minute, second, nanos, tzOffset, tzSpecified, tzZ);
    }

    /** Adding a duration wraps around midnight and keeps the date fields. */
    @Override
    protected void fromLocal(LocalDateTime t)
    {
        // The superclass sets the time fields from the shifted LocalDateTime. The date is then
        // reset, so 23:00 plus two hours gives 01:00 on the same fixed day.
        super.fromLocal(t);
        year = 1972;
        month = 12;
        day = 31;
    }

    @Override
    public Item addYearMonthDuration(YearMonthDurationValue duration)
    {
        // A year-month duration moves no time-of-day field, so this same instance is returned.
        return this;
    }
}
