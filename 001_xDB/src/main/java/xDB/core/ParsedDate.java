package xDB.core;

/**
 * The fields of a parsed xs:date, xs:dateTime or xs:time. The year is unsigned, with negative
 * for a year before 1; the time zone offset is in minutes.
 */
public class ParsedDate
{
    public boolean negative;
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
    public int nanos;
    public boolean tzSpecified;
    public boolean tzZ;
    public int tzOffset;
}
