/*
 * Holds an xs:gDay value, built either directly from its day and time-zone fields or by parsing a
 * lexical string. Both type getters report the code 343 that parsing uses, and toString rebuilds
 * the text as "---", the day, then the time zone.
 */
package xDB.core;

import org.w3c.dom.TypeInfo;

/**
 * An xs:gDay value.
 */

public class GDayValue extends SchemaTypeDerivation {
  /**
   * Constructor of the GDay.
   */
  public GDayValue(int day, int timeZoneOffset, boolean timeZoneSpecified, boolean timeZoneZ) {

    this.day = day;
    this.timeZoneOffset = timeZoneOffset;
    this.timeZoneSpecified = timeZoneSpecified;
    this.timeZoneZ = timeZoneZ;
  }

  public GDayValue(String lexicalRepresentation) {
    // A null type info is passed on to the parsing constructor.
    this(null, lexicalRepresentation);
  }

  public GDayValue(TypeInfo typeInfo, String lexicalRepresentation) {
    super(typeInfo);
    // Parsing is done with the same type code 343 that both type getters return.
    DateTimeFields v = parseLexical(343, lexicalRepresentation);
    this.day = v.day;
    this.timeZoneSpecified = v.timeZoneSpecified;
    this.timeZoneOffset = v.timeZoneOffset;
    this.timeZoneZ = v.timeZoneZ;
  }

  public short getNodeType() {
    return 343;
  }

  public short getValueType() {
    return 343;
  }

  public String toString() {
    StringBuilder result = new StringBuilder(30);
    result.append("---").append(getString(day)).append(timeZoneString());
    return result.toString();
  }

  public GDayValue asCanonical() {
    return this;
  }

  public AtomicValue copy() {
    // Goes through the field constructor, which passes no type info to the superclass.
    return new GDayValue(day, timeZoneOffset, timeZoneSpecified, timeZoneZ);
  }

  public String getXQueryTypeName() {
    return "xs:gDay";
  }
}
