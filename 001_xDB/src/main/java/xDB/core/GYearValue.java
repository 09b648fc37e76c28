/*
 * Holds an xs:gYear as a year plus an optional time zone, built either from these fields directly
 * or by parsing a lexical string, and prints back as the formatted year followed by its zone text.
 */
package xDB.core;

import org.w3c.dom.TypeInfo;

/**
 * An xs:gYear value (341).
 */
public class GYearValue extends SchemaTypeDerivation
{
    public GYearValue(int year, int timeZoneOffset, boolean timeZoneSpecified, boolean timeZoneZ)
    {
        this.year = year;
        this.timeZoneOffset = timeZoneOffset;
        this.timeZoneSpecified = timeZoneSpecified;
        this.timeZoneZ = timeZoneZ;
    }

    public GYearValue(String lexicalRepresentation)
    {
        this(null, lexicalRepresentation);
    }

    public GYearValue(TypeInfo typeInfo, String lexicalRepresentation)
    {
        super(typeInfo);
        // Parses with the same type code that getNodeType returns, then keeps only the year and
        // zone fields of the result.
        DateTimeFields v = parseLexical(341, lexicalRepresentation);
        this.year = v.year;
        this.timeZoneOffset = v.timeZoneOffset;
        this.timeZoneSpecified = v.timeZoneSpecified;
        this.timeZoneZ = v.timeZoneZ;
    }

    @Override
    public short getNodeType()
    {
        return 341;
    }

    @Override
    public String toString()
    {
        return AbstractDateTimeValue.formatYear(year) + timeZoneString();
    }
}
