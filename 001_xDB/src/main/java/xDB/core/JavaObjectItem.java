package xDB.core;

/**
 * A Java object as an item (type 401), as Java module functions pass them.
 */
public class JavaObjectItem extends AbstractValue
{
    private final Object value;

    public JavaObjectItem(Object value)
    {
        this.value = value;
    }

    public Object getValue()
    {
        return value;
    }

    @Override
    public short getNodeType()
    {
        return 401;
    }

    @Override
    public String asString()
    {
        return String.valueOf(value);
    }

    @Override
    public String getXQueryTypeName()
    {
        return "java:" + value.getClass().getName();
    }
}
