/*
 * Holds an xs:gMonthDay value, built either from its month, day and time-zone fields or by parsing
 * its lexical text, and prints it back starting with "--".
 */
package xDB.core;

import org.w3c.dom.TypeInfo;

/**
 * An xs:gMonthDay value (342).
 */
public class GMonthDayValue extends SchemaTypeDerivation
{
    public GMonthDayValue(int month, int day, int timeZoneOffset, boolean timeZoneSpecified, boolean timeZoneZ)
    {
        this.month = month;
        this.day = day;
        this.timeZoneOffset = timeZoneOffset;
        this.timeZoneSpecified = timeZoneSpecified;
        this.timeZoneZ = timeZoneZ;
    }

    public GMonthDayValue(String lexicalRepresentation)
    {
        this(null, lexicalRepresentation);
    }

    public GMonthDayValue(TypeInfo typeInfo, String lexicalRepresentation)
    {
        super(typeInfo);
        // Parses with the same code getNodeType returns, then copies only the month, day and
        // time-zone fields out of the result.
        DateTimeFields v = parseLexical(342, lexicalRepresentation);
        this.month = v.month;
        this.day = v.day;
        this.timeZoneOffset = v.timeZoneOffset;
        this.timeZoneSpecified = v.timeZoneSpecified;
        this.timeZoneZ = v.timeZoneZ;
    }

    @Override
    public short getNodeType()
    {
        return 342;
    }

    @Override
    public String toString()
    {
        // Month and day are joined with "-" after the leading "--", then the time-zone text
        // follows.
        return "--" + getString(month) + "-" + getString(day) + timeZoneString();
    }
}
