package xDB.core;

/**
 * An xs:string value (318), or a value of one of its subtypes (319-330).
 */
public class StringValue extends AtomicValue
{
    private final String value;
    private final short type;

    public StringValue(String value)
    {
        this(value, (short) 318);
    }

    /** A literal text of a constructor (type 400) when literal is true, else an xs:string. */
    public StringValue(String value, boolean literal)
    {
        this(value, literal ? (short) 400 : (short) 318);
    }

    public StringValue(String value, short type)
    {
        this.value = value;
        this.type = type;
    }

    @Override
    public short getNodeType()
    {
        return type;
    }

    @Override
    public String getXQueryTypeName()
    {
        return type == 400 ? "xs:string" : super.getXQueryTypeName();
    }

    @Override
    public String asString()
    {
        return value;
    }

    @Override
    public boolean isZero()
    {
        return false;
    }
}
