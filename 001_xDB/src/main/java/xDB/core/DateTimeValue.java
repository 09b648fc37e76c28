/*
 * Holds an xs:dateTime as separate year-to-nanosecond fields plus time-zone flags. It can be built
 * from those fields, from a lexical string through parseDate, or from a Calendar, and toString
 * rebuilds the lexical form from the fields with the base class formatters. Years before the
 * common era are stored as negative numbers.
 */
package xDB.core;

import java.util.Calendar;

import org.w3c.dom.TypeInfo;

/**
 * An xs:dateTime value (337).
 */
public class DateTimeValue extends AbstractDateTimeValue
{
    public DateTimeValue(int year, int month, int day, int hour, int minute, int second, int nanos,
            int tzOffset, boolean tzSpecified, boolean tzZ)
    {
        // Year zero is refused here, so the field constructor, and with it copy and fromCalendar,
        // never yields a 0000 year.
        if (year == 0)
            throw invalid(337, "0000");
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.nanos = nanos;
        this.tzOffset = tzOffset;
        this.tzSpecified = tzSpecified;
        this.tzZ = tzZ;
    }

    public DateTimeValue(String s)
    {
        this(null, s);
    }

    public DateTimeValue(TypeInfo schemaTypeInfo, String s)
    {
        super(schemaTypeInfo);
        ParsedDate d = parseDate(337, s);
        // The parser keeps the sign apart from the digits: a year written as -0044 arrives as year
        // 44 with negative set and is stored as -44.
        year = d.negative ? -d.year : d.year;
        month = d.month;
        day = d.day;
        hour = d.hour;
        minute = d.minute;
        second = d.second;
        nanos = d.nanos;
        tzOffset = d.tzOffset;
        tzSpecified = d.tzSpecified;
        tzZ = d.tzZ;
        // A 24:00 time is passed through toLocal and back through fromLocal, so the stored fields
        // are re-derived from the local value.
        if (hour == 24)
            fromLocal(toLocal());
    }

    public static DateTimeValue fromCalendar(Calendar c)
    {
        // ZONE_OFFSET and DST_OFFSET are in milliseconds, so dividing by 60000 gives minutes: one
        // hour of zone offset plus one hour of daylight saving is 7200000 ms, which gives 120.
        int offset = (c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / 60000;
        int y = c.get(Calendar.YEAR);
        // For a GregorianCalendar, era 0 is BC, and its years count up from 1 in each era, so a BC
        // year is negated.
        if (c.get(Calendar.ERA) == 0)
            y = -y;
        // Calendar months start at 0, hence the +1. Milliseconds times 1000000 give nanoseconds,
        // and a zero offset is marked as Z.
        return new DateTimeValue(y, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
                c.get(Calendar.MILLISECOND) * 1000000, offset, true, offset == 0);
    }

    @Override
    public short getNodeType()
    {
        return 337;
    }

    @Override
    public String toString()
    {
        return formatYear(year) + "-" + getString(month) + "-" + getString(day) + "T" + timeString()
                + timeZoneString();
    }

    @Override
    public DateTimeValue copy()
    {
        // The copy goes through the field constructor, so nothing is parsed again.
        return new DateTimeValue(year, month, day, hour, minute, second, nanos, tzOffset, tzSpecified, tzZ);
    }

    @Override
    public DateTimeValue toDateTimeValue()
    {
        return this;
    }
}
