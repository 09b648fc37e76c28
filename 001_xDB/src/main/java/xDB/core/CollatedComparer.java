package xDB.core;

/**
 * A general comparison pair with an explicit collation; see Comparer.
 */
public final class CollatedComparer
{
    private CollatedComparer()
    {
    }

    public static boolean compare(short op, Item left, Item right, StringCollator collator, Object options, ExpressionInfo info)
    {
        return Comparer.compare(op, left, right, collator, info);
    }
}
