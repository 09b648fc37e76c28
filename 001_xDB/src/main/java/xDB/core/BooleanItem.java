/*
 * Represents xs:boolean as one of two shared instances, which valueOf picks, so each boolean value
 * has a single item; false converts to "false", 0 and isZero true, and true converts to "true" and
 * 1.
 */
package xDB.core;

/**
 * An xs:boolean value (301). There are two instances.
 */
public final class BooleanItem extends AtomicValue
{
    public static final BooleanItem TRUE = new BooleanItem(true);
    public static final BooleanItem FALSE = new BooleanItem(false);

    private final boolean value;

    /**
     * Private, so TRUE and FALSE remain the only instances.
     */
    private BooleanItem(boolean value)
    {
        this.value = value;
    }

    public static BooleanItem valueOf(boolean value)
    {
        return value ? TRUE : FALSE;
    }

    @Override
    public short getNodeType()
    {
        return 301;
    }

    @Override
    public boolean asBoolean()
    {
        return value;
    }

    @Override
    public String asString()
    {
        return value ? "true" : "false";
    }

    @Override
    public double asDouble()
    {
        return value ? 1 : 0;
    }

    @Override
    public boolean isZero()
    {
        return !value;
    }
}
