package xDB.core;

import java.util.NoSuchElementException;

/**
 * A sequence as a Java iterator (query results, extension function arguments). Each pull makes
 * the sequence's query the current one of the thread (see QueryContextHolder).
 */
public class ItemSequenceIterator extends BaseIterator<Item>
{
    private final ItemSequence sequence;
    private Item next;
    private boolean ended;

    public ItemSequenceIterator(ItemSequence sequence)
    {
        this.sequence = sequence;
    }

    @Override
    public boolean hasNext()
    {
        if (next == null && !ended)
        {
            if (sequence.context != null)
                QueryContextHolder.setCurrent(sequence.context);
            next = sequence.nextItem();
            ended = next == null;
        }
        return next != null;
    }

    @Override
    public Item next()
    {
        if (!hasNext())
            throw new NoSuchElementException();
        Item result = next;
        next = null;
        return result;
    }
}
