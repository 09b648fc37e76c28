package xDB.core;

/** Describes an attribute declared for an element. */
public final  class AttributeDef
{
    private int type;
    private short usage;
    private String defaultValue;
    private String enumeration;
    private String attrName;
    private String elementName;

    public AttributeDef(String name, String element, int type, short usage, String defaultValue,
                 String enumeration) {
        attrName = name;
        elementName = element;
        this.type = type;
        this.usage = usage;
        this.defaultValue = defaultValue;
        this.enumeration = enumeration;
    }

    /**
     * returns a string value of the attrType type.
     */
    public String getTypeAsString() { return AttributeNode.getName(type); }

    /**
     * returns the attribute type.
     */
    public int getType() { return this.type; }

    /**
     * Gets the usage of this attribute definition.
     */
    public short getUsage() { return this.usage; }

    /**
     * Gets the default value of this attribute in this element.
     */
    public String getDefaultValue() { return this.defaultValue; }

    /**
     * Gets the enumration for this attribute.
     */
    public String getEnumeration() { return this.enumeration; }

    /**
     * Gets the name of the attribute as it is defined for this attributedef.
     */
    public String getAttrName() {
        return this.attrName;
    }

    /**
     * Checks if this attribute and the given object are equal.
     * @param obj The object to compare this attribute with.
     * @return true when obj is an AttributeDef with the same attribute and element name, else false.
     */
    @Override
    public boolean equals(Object obj) {
        // Identity is the attribute name plus the element name only. Type, usage, default and
        // enumeration are not compared.
        if (!(obj instanceof AttributeDef))
            return false;
        AttributeDef compObj = (AttributeDef)obj;
        return compObj.attrName.equals(this.attrName) &&
               compObj.elementName.equals(this.elementName);
    }

    /**
     * Gives a hash code for this attribute based on its identifying name
     * @return hashcode for attribute
     */
    @Override
    public int hashCode() {
        // Uses the same two names as equals, so equal definitions hash alike. Both names must be
        // non-null.
        return this.attrName.hashCode() + elementName.hashCode();
    }

}
