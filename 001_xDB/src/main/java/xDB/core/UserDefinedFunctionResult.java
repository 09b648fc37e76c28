package xDB.core;

/**
 * An argument of minetra:java's extension function: the argument's items as an iterator, until
 * the call has returned and close is called.
 */
public class UserDefinedFunctionResult extends ItemSequenceIterator
{
    private boolean closed;

    public UserDefinedFunctionResult(ItemSequence sequence)
    {
        super(sequence);
    }

    @Override
    public boolean hasNext()
    {
        return !closed && super.hasNext();
    }

    public void close()
    {
        closed = true;
    }
}
