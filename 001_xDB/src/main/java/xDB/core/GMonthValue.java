/*
 * Holds an xs:gMonth value, built from its month and time-zone fields or parsed from its lexical
 * text, and printed back with a leading "--".
 */
package xDB.core;

import org.w3c.dom.TypeInfo;

/**
 * An xs:gMonth value (344).
 */
public class GMonthValue extends SchemaTypeDerivation
{
    public GMonthValue(int month, int timeZoneOffset, boolean timeZoneSpecified, boolean timeZoneZ)
    {
        this.month = month;
        this.timeZoneOffset = timeZoneOffset;
        this.timeZoneSpecified = timeZoneSpecified;
        this.timeZoneZ = timeZoneZ;
    }

    public GMonthValue(String lexicalRepresentation)
    {
        this(null, lexicalRepresentation);
    }

    public GMonthValue(TypeInfo typeInfo, String lexicalRepresentation)
    {
        super(typeInfo);
        // Parses with the code getNodeType returns and keeps only the month and time-zone fields;
        // any year or day in the result is ignored.
        DateTimeFields v = parseLexical(344, lexicalRepresentation);
        this.month = v.month;
        this.timeZoneOffset = v.timeZoneOffset;
        this.timeZoneSpecified = v.timeZoneSpecified;
        this.timeZoneZ = v.timeZoneZ;
    }

    @Override
    public short getNodeType()
    {
        return 344;
    }

    @Override
    public String toString()
    {
        return "--" + getString(month) + timeZoneString();
    }
}
