/*
 * Turns the text of a partial date into fields and back. parseLexical chooses one pattern by type
 * code, reads the groups that type carries in the order year, month, day, checks their ranges and
 * then reads the time zone group. Subclasses keep the result in the protected fields below and
 * print it with getString and timeZoneString.
 */
package xDB.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.TypeInfo;

/**
 * Base of the partial dates gYearMonth (340), gYear (341), gMonthDay (342), gDay (343) and gMonth
 * (344): the fields, their parsing and formatting. They compare for equality only.
 */
public abstract class SchemaTypedValue extends AtomicValue
{
    /** The lexical forms of gYearMonth, gYear, gMonthDay, gDay, then gMonth (and any other type). */
    private static final Pattern[] LEXICAL = {
        Pattern.compile("(-?\\d{4,})-(\\d\\d)" + AbstractDateTimeValue.TZ.pattern()),
        Pattern.compile("(-?\\d{4,})" + AbstractDateTimeValue.TZ.pattern()),
        Pattern.compile("--(\\d\\d)-(\\d\\d)" + AbstractDateTimeValue.TZ.pattern()),
        Pattern.compile("---(\\d\\d)" + AbstractDateTimeValue.TZ.pattern()),
        Pattern.compile("--(\\d\\d)" + AbstractDateTimeValue.TZ.pattern()) };

    protected int year;
    protected int month;
    protected int day;
    protected int timeZoneOffset;
    protected boolean timeZoneSpecified;
    protected boolean timeZoneZ;

    public SchemaTypedValue()
    {
        super();
    }

    public SchemaTypedValue(TypeInfo schemaTypeInfo)
    {
        super(schemaTypeInfo);
    }

    /** Parses the lexical form of one of the types 340-344; FORG0001 when it does not match. */
    public static DateTimeFields parseLexical(int type, String s)
    {
        // Codes 340 to 343 index their own pattern; 344 and any other code use the gMonth pattern
        // at index 4. Trimming lets surrounding whitespace through.
        Matcher m = LEXICAL[type >= 340 && type <= 343 ? type - 340 : 4].matcher(s.trim());
        if (!m.matches())
            throw AbstractDateTimeValue.invalid(type, s);
        DateTimeFields f = new DateTimeFields();
        // g counts the groups already read, so after the fields it points at the zone group. For
        // gMonthDay "--02-14", month is group 1, day is group 2, and the zone is read from group
        // 3.
        int g = 1;
        if (type == 340 || type == 341)
            f.year = Integer.parseInt(m.group(g++));
        if (type == 340 || type == 342 || type == 344)
            f.month = Integer.parseInt(m.group(g++));
        if (type == 342 || type == 343)
            f.day = Integer.parseInt(m.group(g++));
        // Year 0 is refused for the types with a year. Month above 12 and day above 31 are refused
        // for any type. Below 1 is refused only where the type carries that field.
        if ((type == 340 || type == 341) && f.year == 0 || f.month > 12 || f.day > 31
                || (type == 340 || type == 342 || type == 344) && f.month < 1 || (type == 342 || type == 343) && f.day < 1)
            throw AbstractDateTimeValue.invalid(type, s);
        // A null group means no zone was written, and the zone fields of f are left unset.
        String tz = m.group(g);
        if (tz != null)
        {
            f.timeZoneSpecified = true;
            f.timeZoneZ = tz.equals("Z");
            f.timeZoneOffset = AbstractDateTimeValue.parseTimeZone(tz);
        }
        return f;
    }

    public static String getString(int value)
    {
        return AbstractDateTimeValue.getString(value);
    }

    public String timeZoneString()
    {
        return AbstractDateTimeValue.timeZoneString(timeZoneSpecified, timeZoneOffset);
    }

    @Override
    public String asString()
    {
        return toString();
    }

    @Override
    public boolean isZero()
    {
        // No partial date counts as zero.
        return false;
    }
}
