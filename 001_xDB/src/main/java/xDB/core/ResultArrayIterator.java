package xDB.core;

/**
 * The objects the highlighter returned, one by one.
 */
public class ResultArrayIterator extends ObjectArrayIterator
{
    public ResultArrayIterator(Object[] objects)
    {
        super(objects);
    }
}
