package xDB.core;

import org.w3c.dom.TypeInfo;

/**
 * Base of the xs:integer, xs:double and xs:float values.
 */
public abstract class NumericValue extends AbstractNumericValue
{
    public NumericValue()
    {
        super();
    }

    public NumericValue(TypeInfo schemaTypeInfo)
    {
        super(schemaTypeInfo);
    }

    public int compareValue(NumericValue other)
    {
        return compareTo3(other);
    }

    public boolean isNaN()
    {
        return Double.isNaN(asDouble());
    }

    /** The value as a slot number, an offset and a count (the int value). */
    public int asIntSlot()
    {
        return asInt();
    }

    public int asIntOffset()
    {
        return asInt();
    }

    public int asIntCount()
    {
        return asInt();
    }
}
