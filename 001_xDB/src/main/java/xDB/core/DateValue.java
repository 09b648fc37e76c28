/*
 * Represents an xs:date as year, month, day and an optional time-zone offset in minutes, built
 * from fields, a lexical string or a GregorianCalendar. Duration arithmetic and formatting run on
 * copies. Adding durations, subtracting dates and converting to dateTime and the g-types all carry
 * the time-zone fields along.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.util.GregorianCalendar;

import org.w3c.dom.TypeInfo;

public class DateValue extends AbstractDateTimeValue {

    public DateValue(int year, int month, int day, int timeZoneOffset, boolean timeZoneSpecified, boolean timeZoneZ) {
        // Year 0 is rejected up front with FORG0001; negative years pass.
        if (year == 0) {
            throw new MinetraXQueryTypeException(null, "FORG0001", "Invalid year value: the year 0 is prohibited.");
        }
        this.year = year;
        this.month = month;
        this.day = day;
        this.tzOffset = timeZoneOffset;
        this.tzSpecified = timeZoneSpecified;
        this.tzZ = timeZoneZ;
    }

    public DateValue(String s) {
        this(null, s);
    }

    public DateValue(TypeInfo schemaTypeInfo, String s) {
        super(schemaTypeInfo);
        ParsedDate dp = parseDate(339, s);
        // The parser gives an unsigned year plus a sign flag, and the sign is applied here: a
        // parsed year of 44 with negative set becomes -44.
        year = (dp.negative ? -1 : 1) * dp.year;
        month = dp.month;
        day = dp.day;
        tzSpecified = dp.tzSpecified;
        tzOffset = dp.tzOffset;
    }

    public DateValue(GregorianCalendar calendar) {
        // Calendar months count from 0, hence the +1. The offset is ZONE_OFFSET plus DST_OFFSET,
        // converted from milliseconds to minutes: 3600000 + 3600000 = 7200000 ms gives 120.
        this(calendar.get(GregorianCalendar.YEAR), calendar.get(GregorianCalendar.MONTH) + 1, calendar.get(GregorianCalendar.DATE),
                (calendar.get(GregorianCalendar.ZONE_OFFSET) + calendar.get(GregorianCalendar.DST_OFFSET)) / 1000 / 60, true, calendar.get(GregorianCalendar.ZONE_OFFSET) + calendar.get(GregorianCalendar.DST_OFFSET) == 0);
    }

    /**
     * A date has no time of day, so minute, second and nanoseconds all read as 0.
     */
    @Override
    public int getMinute() {
        return 0;
    }

    @Override
    public int getSecond() {
        return 0;
    }

    @Override
    public int getNanos() {
        return 0;
    }

    public short getNodeType() {
        return 339;
    }

    public short getTypeCode() {
        return 339;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(30);
        // The zone suffix is appended only when a time zone was specified, so a date without one
        // prints as just year-month-day.
        DateValue d = copy();
        result.append(formatYear(d.getYear())).append('-').append(getString(d.getMonth())).append('-').append(getString(d.getDay()));
        if (tzSpecified) {
            result.append(timeZoneString());
        }
        return result.toString();
    }

    public String getIndexKey() {
        // The copy is normalized, so this value's own fields stay as they are; the key carries no
        // zone suffix, so keys compare only on the normalized year, month and day.
        DateValue d = copy();
        d.normalize();
        String result = "";
        result += formatYear(d.getYear()) + "-" + getString(d.getMonth()) + "-" + getString(d.getDay());
        return result;
    }

    @Override
    public DateTimeValue toDateTimeValue() {
        // Becomes a dateTime at 00:00:00 with zero nanoseconds and the same time-zone fields.
        return new DateTimeValue(year, month, day, 0, 0, 0, 0, tzOffset, tzSpecified, tzZ);
    }

    @Override
    public DateValue asDateValue() {
        return this;
    }

    @Override
    public GDayValue toGDayValue() {
        return new GDayValue(day, tzOffset, tzSpecified, tzZ);
    }

    @Override
    public GMonthDayValue toGMonthDayValue() {
        return new GMonthDayValue(month, day, tzOffset, tzSpecified, tzZ);
    }

    @Override
    public GMonthValue toGMonthValue() {
        return new GMonthValue(month, tzOffset, tzSpecified, tzZ);
    }

    @Override
    public GYearMonthValue toGYearMonthValue() {
        return new GYearMonthValue(year, month, tzOffset, tzSpecified, tzZ);
    }

    @Override
    public GYearValue toGYearValue() {
        return new GYearValue(year, tzOffset, tzSpecified, tzZ);
    }

    @Override
    public Item plus(ExpressionInfo info, Item v) {
        // Only the two duration types are accepted, each added to a copy; any other type raises
        // XPTY0004.
        switch (v.getTypeCode()) {
            case 345: {
                YearMonthDurationValue ymd = v.asYearMonthDuration();
                return this.copy().addYearMonthDuration(ymd);
            }
            case 346: {
                DayTimeDurationValue dtd = v.asDayTimeDuration();
                return this.copy().addDayTimeDuration(dtd);
            }
            default:
                throw new MinetraXQueryTypeException(info, "XPTY0004", "Plus on imcompatible types " + this.getXQueryTypeName() + " and " + v.getXQueryTypeName());
        }
    }

    @Override
    public Item minus(ExpressionInfo info, Item v) {
        switch (v.getTypeCode()) {
            // Date minus date, this class's own type code: the millisecond gap is cut to whole
            // seconds, and the nanosecond part borrows a second when the signs differ, e.g. 5 s
            // and -200000000 ns become 4 s and 800000000 ns.
            case 339: {
                long t1 = this.getTime();
                AbstractDateTimeValue dt = v.asDateValue();
                long t2 = dt.getTime();
                long resultSeconds = (t1 - t2) / 1000;
                int resultNanoSeconds = this.nanos - dt.getNanos();
                if (resultSeconds > 0 && resultNanoSeconds < 0) {
                    resultSeconds--;
                    resultNanoSeconds = 1000000000 + resultNanoSeconds;
                } else if (resultSeconds < 0 && resultNanoSeconds > 0) {
                    resultSeconds++;
                    resultNanoSeconds = resultNanoSeconds - 1000000000;
                }
                return DayTimeDurationValue.fromSeconds(resultSeconds, resultNanoSeconds);
            }
            case 345: {
                YearMonthDurationValue ymd = v.asYearMonthDuration();
                // Subtracting a duration adds its negation, so both duration branches reuse the
                // add methods that plus uses.
                return this.copy().addYearMonthDuration(ymd.negate().toYearMonthDuration());
            }
            case 346: {
                DayTimeDurationValue dtd = v.asDayTimeDuration();
                return this.copy().addDayTimeDuration(dtd.negate().toDayTimeDuration());
            }
            default:
                throw new MinetraXQueryTypeException(info, "XPTY0004", "Minus on imcompatible types " + this.getXQueryTypeName() + " and " + v.getXQueryTypeName());
        }
    }

    @Override
    public DateValue copy() {
        return new DateValue(year, month, day, tzOffset, tzSpecified, tzZ);
    }

    @Override
    public String getXQueryTypeName() {
        return "xs:date";
    }

}
