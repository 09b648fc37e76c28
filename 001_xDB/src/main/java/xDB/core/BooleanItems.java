package xDB.core;

/**
 * The boolean items under the name DocAvailable uses.
 */
public final class BooleanItems
{
    private BooleanItems()
    {
    }

    public static BooleanItem of(boolean value)
    {
        return BooleanItem.valueOf(value);
    }
}
