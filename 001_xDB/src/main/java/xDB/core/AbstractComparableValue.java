package xDB.core;

import org.w3c.dom.TypeInfo;

/**
 * An atomic value with a total order within its type.
 */
public abstract class AbstractComparableValue extends AtomicValue
{
    public AbstractComparableValue()
    {
        super();
    }

    public AbstractComparableValue(TypeInfo schemaTypeInfo)
    {
        super(schemaTypeInfo);
    }

    public int compareTo3(AbstractComparableValue other)
    {
        return ValueComparison.compareBasic(this, other, null);
    }
}
