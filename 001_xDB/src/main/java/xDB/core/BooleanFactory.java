package xDB.core;

/**
 * The boolean items under the name FalseFunction uses.
 */
public final class BooleanFactory
{
    private BooleanFactory()
    {
    }

    public static BooleanItem of(boolean value)
    {
        return BooleanItem.valueOf(value);
    }
}
