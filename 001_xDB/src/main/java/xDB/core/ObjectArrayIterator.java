package xDB.core;

import java.util.NoSuchElementException;

/**
 * The objects an extension function returned, one by one (a null array has none).
 */
public class ObjectArrayIterator extends BaseIterator<Object>
{
    private final Object[] objects;
    private int position;

    public ObjectArrayIterator(Object[] objects)
    {
        this.objects = objects == null ? new Object[0] : objects;
    }

    @Override
    public boolean hasNext()
    {
        return position < objects.length;
    }

    @Override
    public Object next()
    {
        if (!hasNext())
            throw new NoSuchElementException();
        return objects[position++];
    }
}
