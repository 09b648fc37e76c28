/*
 * Holds the fields of a date, time or dateTime value and parses them from text with regular
 * expressions chosen by type code 337, 338 or 339. The year here has no year 0, so calendar
 * arithmetic maps it to the LocalDateTime year numbering, which has a year 0, and maps the result
 * back; durations are added in place to a copy. Ordering, equality and hashing compare the
 * instants from getTime. A value without a zone takes the implicit zone of the current query, and
 * equal instants in different zones compare as equal.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.TypeInfo;

/**
 * Base of xs:date, xs:dateTime and xs:time: the fields, parsing, formatting, time zones and the
 * addition of durations. The time zone offset is in minutes.
 */
public abstract class AbstractDateTimeValue extends AbstractComparableValue
{
    /**
     * Groups, in order: an optional minus sign, a year of four or more digits, and a two-digit
     * month and day.
     */
    private static final Pattern DATE = Pattern.compile("(-?)(\\d{4,})-(\\d\\d)-(\\d\\d)");
    /**
     * The fraction group is null when no fractional seconds are written.
     */
    private static final Pattern TIME = Pattern.compile("(\\d\\d):(\\d\\d):(\\d\\d)(?:\\.(\\d+))?");
    /**
     * The whole zone group is optional, so its group is null when no zone is written.
     */
    static final Pattern TZ = Pattern.compile("(Z|[+-]\\d\\d:\\d\\d)?");
    /** The whole lexical forms of dateTime (337), time (338) and date (339). */
    private static final Pattern[] LEXICAL = { lexical(337), lexical(338), lexical(339) };

    /**
     * Negative for years BC; parseDate rejects year 0 and fromLocal never produces it, so -1 is
     * the year before 1.
     */
    protected int year;
    protected int month;
    protected int day;
    protected int hour;
    protected int minute;
    protected int second;
    protected int nanos;
    /**
     * Minutes east of UTC, within plus or minus 840 after parsing; tzZ records that the zone came
     * out as Z.
     */
    protected int tzOffset;
    protected boolean tzSpecified;
    protected boolean tzZ;

    public AbstractDateTimeValue()
    {
        super();
    }

    public AbstractDateTimeValue(TypeInfo schemaTypeInfo)
    {
        super(schemaTypeInfo);
    }

    /**
     * Parses the lexical form of type 337 (dateTime), 338 (time) or 339 (date); FORG0001 when it
     * does not match or a field is out of range.
     */
    public static ParsedDate parseDate(int type, String s)
    {
        // Surrounding whitespace is ignored, but the error message quotes the untrimmed input.
        String text = s.trim();
        // Type codes outside 337 to 339 compile a fresh pattern on every call instead of using the
        // cached ones.
        Matcher m = (type >= 337 && type <= 339 ? LEXICAL[type - 337] : lexical(type)).matcher(text);
        if (!m.matches())
            throw invalid(type, s);
        ParsedDate d = new ParsedDate();
        // g walks the capture groups in order, because a time value has no date groups and a date
        // value has no time groups.
        int g = 1;
        if (type != 338)
        {
            // The sign group matches the empty string rather than null when there is no minus, so
            // length tells the two cases apart.
            d.negative = m.group(g++).length() > 0;
            d.year = Integer.parseInt(m.group(g++));
            d.month = Integer.parseInt(m.group(g++));
            d.day = Integer.parseInt(m.group(g++));
            // The day is checked against its month, with the leap-year rule applied to the signed
            // year, so 2001-02-29 fails and 2000-02-29 passes.
            if (d.year == 0 || d.month < 1 || d.month > 12 || d.day < 1
                    || d.day > daysInMonth(d.negative ? -d.year : d.year, d.month))
                throw invalid(type, s);
        }
        if (type != 339)
        {
            d.hour = Integer.parseInt(m.group(g++));
            d.minute = Integer.parseInt(m.group(g++));
            d.second = Integer.parseInt(m.group(g++));
            String fraction = m.group(g++);
            if (fraction != null)
                d.nanos = Integer.parseInt((fraction + "000000000").substring(0, 9));
            // Hour 24 is accepted only as exactly 24:00:00 with no fraction.
            if (d.hour > 24 || d.minute > 59 || d.second > 59
                    || (d.hour == 24 && (d.minute != 0 || d.second != 0 || d.nanos != 0)))
                throw invalid(type, s);
        }
        // After the date and time groups, g points at the zone group.
        String tz = m.group(g);
        if (tz != null)
        {
            d.tzSpecified = true;
            d.tzZ = tz.equals("Z");
            d.tzOffset = parseTimeZone(tz);
            // Offsets beyond 14 hours (840 minutes) either way are rejected.
            if (Math.abs(d.tzOffset) > 14 * 60)
                throw invalid(type, s);
        }
        return d;
    }

    private static Pattern lexical(int type)
    {
        // dateTime joins date, "T", time and zone; time is the time plus zone; date is the date
        // plus zone.
        return Pattern.compile((type == 338 ? "" : DATE.pattern()) + (type == 337 ? "T" : "")
                + (type == 339 ? "" : TIME.pattern()) + TZ.pattern());
    }

    /** "Z", "+hh:mm" or "-hh:mm" in minutes. */
    static int parseTimeZone(String tz)
    {
        if (tz.equals("Z"))
            return 0;
        // "+05:30" gives 5 * 60 + 30 = 330 minutes, and "-05:30" gives -330.
        int minutes = Integer.parseInt(tz.substring(1, 3)) * 60 + Integer.parseInt(tz.substring(4, 6));
        return tz.charAt(0) == '-' ? -minutes : minutes;
    }

    static MinetraXQueryTypeException invalid(int type, String s)
    {
        return new MinetraXQueryTypeException(null, "FORG0001", "'" + s + "' is not a valid "
                + AtomicTypes.getTypeName((short) type));
    }

    static int daysInMonth(int year, int month)
    {
        switch (month)
        {
        case 2:
            // Converts to a year numbering with a year 0 before applying the leap rule, so year -1
            // becomes 0, which is divisible by 400, and February has 29 days.
            int y = year < 0 ? year + 1 : year;
            return (y % 4 == 0 && (y % 100 != 0 || y % 400 == 0)) ? 29 : 28;
        case 4:
        case 6:
        case 9:
        case 11:
            return 30;
        default:
            return 31;
        }
    }

    public static String formatYear(int year)
    {
        // Pads to at least four digits and keeps the sign outside them: 5 gives "0005", -44 gives
        // "-0044", and 12345 stays as it is.
        String digits = String.valueOf(Math.abs(year));
        while (digits.length() < 4)
            digits = "0" + digits;
        return year < 0 ? "-" + digits : digits;
    }

    /** Two digits. */
    public static String getString(int value)
    {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    public String timeZoneString()
    {
        return timeZoneString(tzSpecified, tzOffset);
    }

    /** "" when not specified, else "Z" for offset 0, else "+hh:mm" or "-hh:mm" (offset in minutes). */
    static String timeZoneString(boolean specified, int offset)
    {
        if (!specified)
            return "";
        if (offset == 0)
            return "Z";
        int abs = Math.abs(offset);
        // Offset -330 gives "-05:30"; offset 0 has already returned "Z".
        return (offset < 0 ? "-" : "+") + getString(abs / 60) + ":" + getString(abs % 60);
    }

    protected String timeString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getString(getHour())).append(':').append(getString(getMinute())).append(':')
                .append(getString(getSecond()));
        if (getNanos() != 0)
        {
            // Adding 1000000000 keeps the leading zeros of the nine-digit fraction, and trailing
            // zeros are then trimmed: 500000000 nanoseconds prints as ".5" and 1 prints as
            // ".000000001".
            String fraction = String.valueOf(1000000000 + getNanos()).substring(1);
            while (fraction.endsWith("0"))
                fraction = fraction.substring(0, fraction.length() - 1);
            sb.append('.').append(fraction);
        }
        return sb.toString();
    }

    @Override
    public String asString()
    {
        return toString();
    }

    public int getYear()
    {
        return year;
    }

    public int getMonth()
    {
        return month;
    }

    public int getDay()
    {
        return day;
    }

    public int getHour()
    {
        return hour;
    }

    public int getMinute()
    {
        return minute;
    }

    public int getSecond()
    {
        return second;
    }

    public int getNanos()
    {
        return nanos;
    }

    public int getNanosecond()
    {
        return getNanos();
    }

    public int getTimeZoneOffset()
    {
        return tzOffset;
    }

    public boolean isTimeZoneSpecified()
    {
        return tzSpecified;
    }

    /** The fields as a LocalDateTime (year 1 BC is year 0 there). */
    protected LocalDateTime toLocal()
    {
        // Year -1 maps to LocalDateTime year 0; hour 24 becomes midnight of the following day.
        int y = year < 0 ? year + 1 : year;
        if (hour == 24)
            return LocalDateTime.of(y, month, day, 0, getMinute(), getSecond(), getNanos()).plusDays(1);
        return LocalDateTime.of(y, month, day, hour, getMinute(), getSecond(), getNanos());
    }

    protected void fromLocal(LocalDateTime t)
    {
        // The inverse of toLocal: LocalDateTime years 0 and below move one further down, so that
        // year 0 never appears here.
        year = t.getYear() <= 0 ? t.getYear() - 1 : t.getYear();
        month = t.getMonthValue();
        day = t.getDayOfMonth();
        hour = t.getHour();
        minute = t.getMinute();
        second = t.getSecond();
        nanos = t.getNano();
    }

    /**
     * Milliseconds since 1970 in UTC; a value without time zone is taken in the implicit time zone
     * of the query evaluated on this thread (UTC outside a query).
     */
    public long getTime()
    {
        // The offset is in seconds: a written zone gives tzOffset * 60; without a zone, the
        // current query's implicit zone is used, or UTC when no query is active. Nanoseconds below
        // a millisecond are dropped from the result.
        DynamicContext query = tzSpecified ? null : QueryContextHolder.getCurrent();
        int seconds = tzSpecified ? tzOffset * 60 : query == null ? 0 : query.getImplicitTimeZoneSeconds();
        return toLocal().toEpochSecond(ZoneOffset.ofTotalSeconds(seconds)) * 1000 + getNanos() / 1000000;
    }

    /** Moves the value to UTC when it has a time zone. */
    public void normalize()
    {
        // Works in place: 10:00+02:00 moves back 120 minutes and becomes 08:00Z; values without a
        // zone, or already at offset 0, are left unchanged.
        if (tzSpecified && tzOffset != 0)
        {
            fromLocal(toLocal().minusMinutes(tzOffset));
            tzOffset = 0;
            tzZ = true;
        }
    }

    @Override
    public abstract AbstractDateTimeValue copy();

    public Item addYearMonthDuration(YearMonthDurationValue duration)
    {
        // Counts months with a year 0, adds the duration and splits the total again. 2001-01-31
        // plus one month gives 2001 * 12 + 0 + 1 = 24013, year 2001 and month 2, and the day is
        // capped at 28. Mutates this value, so callers pass a copy.
        int total = (year < 0 ? year + 1 : year) * 12 + (month - 1) + duration.getMonths();
        int y = Math.floorDiv(total, 12);
        year = y <= 0 ? y - 1 : y;
        month = Math.floorMod(total, 12) + 1;
        day = Math.min(day, daysInMonth(year, month));
        return this;
    }

    public Item addDayTimeDuration(DayTimeDurationValue duration)
    {
        // Works on a copy and relies on LocalDateTime to carry seconds and nanoseconds across day,
        // month and year boundaries.
        fromLocal(toLocal().plusSeconds(duration.getTotalSeconds()).plusNanos(duration.getNanos()));
        return this;
    }

    /** Adds a yearMonthDuration or dayTimeDuration (op:add-*-to-date/dateTime/time). */
    @Override
    public Item combine(ExpressionInfo info, Item v)
    {
        // add in AbstractValue reaches plus for this class, so combine leads into the switch
        // below.
        return add(info, v);
    }

    @Override
    public Item plus(ExpressionInfo info, Item v)
    {
        // Each branch copies first, so the operands stay unchanged.
        switch (v.getTypeCode())
        {
        case 345:
            return copy().addYearMonthDuration(v.asYearMonthDuration());
        case 346:
            return copy().addDayTimeDuration(v.asDayTimeDuration());
        default:
            throw unsupported("Plus", info, v);
        }
    }

    @Override
    public Item minus(ExpressionInfo info, Item v)
    {
        // Two values of the same type give their difference as a dayTimeDuration: whole
        // milliseconds come from getTime and the sub-millisecond nanoseconds are added separately.
        // For millis = -1 the floor operations give -1 second plus 999000000 nanoseconds, which is
        // -0.001 seconds.
        if (v.getTypeCode() == getTypeCode())
        {
            AbstractDateTimeValue other = (AbstractDateTimeValue) v.asAtomicValue();
            long millis = getTime() - other.getTime();
            long nanosDiff = Math.floorMod(millis, 1000L) * 1000000L + getNanos() % 1000000
                    - other.getNanos() % 1000000;
            return DayTimeDurationValue.fromSeconds(Math.floorDiv(millis, 1000L) + Math.floorDiv(nanosDiff, 1000000000L),
                    (int) Math.floorMod(nanosDiff, 1000000000L));
        }
        switch (v.getTypeCode())
        {
        case 345:
            // Subtracting a duration is done by adding its negation.
            return copy().addYearMonthDuration(v.asYearMonthDuration().negate().toYearMonthDuration());
        case 346:
            return copy().addDayTimeDuration(v.asDayTimeDuration().negate().toDayTimeDuration());
        default:
            throw unsupported("Minus", info, v);
        }
    }

    /** The time zone of the value, the offset counted in minutes (fn:timezone-from-*). */
    @Override
    public DurationValue asDuration()
    {
        // Returns the zone as a duration built from the offset, not a duration between two values.
        return DurationValue.timeZone(tzSpecified, tzOffset);
    }

    @Override
    public Calendar asCalendar()
    {
        // Without a zone, the calendar uses UTC rather than an implicit zone.
        GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(
                tzSpecified ? tzOffset * 60 : 0)));
        c.clear();
        // A BC year is stored as its magnitude with the BC era, so -1 becomes year 1 BC; the
        // calendar keeps only millisecond precision.
        c.set(Math.abs(year), month - 1, day, hour, getMinute(), getSecond());
        if (year < 0)
            c.set(Calendar.ERA, GregorianCalendar.BC);
        c.set(Calendar.MILLISECOND, getNanos() / 1000000);
        return c;
    }

    public DateTimeValue toDateTimeValue()
    {
        // The converted values keep the zone fields as they are.
        return new DateTimeValue(year, month, day, hour, getMinute(), getSecond(), getNanos(), tzOffset, tzSpecified, tzZ);
    }

    public DateValue asDateValue()
    {
        return new DateValue(year, month, day, tzOffset, tzSpecified, tzZ);
    }

    @Override
    public DateValue asDate()
    {
        return asDateValue();
    }

    @Override
    public DateTimeValue asDateTime()
    {
        return toDateTimeValue();
    }

    public GDayValue toGDayValue()
    {
        return new GDayValue(day, tzOffset, tzSpecified, tzZ);
    }

    public GMonthDayValue toGMonthDayValue()
    {
        return new GMonthDayValue(month, day, tzOffset, tzSpecified, tzZ);
    }

    public GMonthValue toGMonthValue()
    {
        return new GMonthValue(month, tzOffset, tzSpecified, tzZ);
    }

    public GYearMonthValue toGYearMonthValue()
    {
        return new GYearMonthValue(year, month, tzOffset, tzSpecified, tzZ);
    }

    public GYearValue toGYearValue()
    {
        return new GYearValue(year, tzOffset, tzSpecified, tzZ);
    }

    @Override
    public int compareTo3(AbstractComparableValue other)
    {
        // A different type code falls back to the generic comparison in AbstractComparableValue.
        if (!(other instanceof AbstractDateTimeValue) || other.getTypeCode() != getTypeCode())
            return super.compareTo3(other);
        AbstractDateTimeValue o = (AbstractDateTimeValue) other;
        // Instants are compared first, then the nanoseconds that getTime dropped below the
        // millisecond.
        int c = Long.compare(getTime(), o.getTime());
        return c != 0 ? c : Integer.compare(getNanos() % 1000000, o.getNanos() % 1000000);
    }

    @Override
    public int compareTo2(AtomicValue other)
    {
        if (other instanceof AbstractComparableValue)
            return compareTo3((AbstractComparableValue) other);
        return super.compareTo2(other);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality follows compareTo3, so 10:00+02:00 equals 08:00Z, and values of different type
        // codes are never equal.
        return obj instanceof AbstractDateTimeValue && ((AbstractDateTimeValue) obj).getTypeCode() == getTypeCode()
                && compareTo3((AbstractDateTimeValue) obj) == 0;
    }

    @Override
    public int hashCode()
    {
        // Built from the instant that equality compares, so equal values hash alike.
        return Long.hashCode(getTime());
    }
}
