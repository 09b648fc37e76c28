package xDB.core;

/**
 * The fields of a parsed gYearMonth, gYear, gMonthDay, gDay or gMonth value; the time zone
 * offset is in minutes.
 */
public class DateTimeFields
{
    public int year;
    public int month;
    public int day;
    public boolean timeZoneSpecified;
    public boolean timeZoneZ;
    public int timeZoneOffset;
}
