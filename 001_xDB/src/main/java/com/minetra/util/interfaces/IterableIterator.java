package com.minetra.util.interfaces;

import java.util.Iterator;

/**
 * An iterator that can also be used in a for-each loop. <code>iterator()</code> returns the
 * iterator itself, so it can be walked only once.
 */
public interface IterableIterator<T> extends Iterator<T>, Iterable<T>
{
}
