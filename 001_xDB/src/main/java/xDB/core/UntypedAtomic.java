package xDB.core;

/**
 * An xs:untypedAtomic value (347): the typed value of a node without a schema type, and of
 * minetra:metadata. Arithmetic treats it as an xs:double.
 */
public class UntypedAtomic extends AtomicValue
{
    private final String value;

    public UntypedAtomic(String value)
    {
        this.value = value;
    }

    @Override
    public short getNodeType()
    {
        return 347;
    }

    @Override
    public String asString()
    {
        return value;
    }

    private Item number()
    {
        return new DoubleValue(asDouble());
    }

    @Override
    public Item plus(ExpressionInfo info, Item v)
    {
        return number().add(info, v);
    }

    @Override
    public Item minus(ExpressionInfo info, Item v)
    {
        return number().subtract(info, v);
    }

    @Override
    public Item multiply(ExpressionInfo info, Item v)
    {
        return number().multiply(info, v);
    }

    @Override
    public Item divide(ExpressionInfo info, Item v)
    {
        return number().divide(info, v);
    }

    @Override
    public Item mod(ExpressionInfo info, Item v)
    {
        return number().modulo(info, v);
    }
}
