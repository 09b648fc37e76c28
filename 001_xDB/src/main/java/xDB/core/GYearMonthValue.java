/*
 * Holds an xs:gYearMonth value, built from its year, month and time-zone fields or parsed from its
 * lexical text, and printed back as year, month and time zone.
 */
package xDB.core;

import org.w3c.dom.TypeInfo;

/**
 * An xs:gYearMonth value (340).
 */
public class GYearMonthValue extends SchemaTypeDerivation
{
    public GYearMonthValue(int year, int month, int timeZoneOffset, boolean timeZoneSpecified, boolean timeZoneZ)
    {
        this.year = year;
        this.month = month;
        this.timeZoneOffset = timeZoneOffset;
        this.timeZoneSpecified = timeZoneSpecified;
        this.timeZoneZ = timeZoneZ;
    }

    public GYearMonthValue(String lexicalRepresentation)
    {
        this(null, lexicalRepresentation);
    }

    public GYearMonthValue(TypeInfo typeInfo, String lexicalRepresentation)
    {
        super(typeInfo);
        // Parses with the code getNodeType returns, keeping the year, month and time-zone fields.
        DateTimeFields v = parseLexical(340, lexicalRepresentation);
        this.year = v.year;
        this.month = v.month;
        this.timeZoneOffset = v.timeZoneOffset;
        this.timeZoneSpecified = v.timeZoneSpecified;
        this.timeZoneZ = v.timeZoneZ;
    }

    @Override
    public short getNodeType()
    {
        return 340;
    }

    @Override
    public String toString()
    {
        // The year goes through AbstractDateTimeValue.formatYear rather than getString, then come
        // "-" and the month, then the time-zone text.
        return AbstractDateTimeValue.formatYear(year) + "-" + getString(month) + timeZoneString();
    }
}
