/*
 * Walks a sequence of composite keys and, on request, fetches from an ExternalIndex the posting
 * entry for the key last returned by next().
 */
package xDB.core;

import java.util.Iterator;
import java.util.List;

public class IndexKeyIterator
    implements Cursor
{
    private final Iterator<List<?>> keys;
    private final ExternalIndex index;
    private List<?> currentKey;

    public IndexKeyIterator(Iterator<List<?>> keys, ExternalIndex index)
    {
        this.keys = keys;
        this.index = index;
    }

    @Override
    public PostingEntry getCurrentEntry()
    {
        // Calling this before the first next() throws IllegalStateException.
        if (currentKey == null)
            throw new IllegalStateException();
        // Always asks the index for entry 0 of the current key.
        return index.getEntry(currentKey, 0);
    }

    @Override
    public boolean hasNext()
    {
        return keys.hasNext();
    }

    @Override
    public Object next()
    {
        currentKey = keys.next();
        // A key with one component is unwrapped: [42] returns 42, while [1, "a"] returns the list
        // itself.
        return currentKey.size() == 1 ? currentKey.get(0) : currentKey;
    }
}
