package xDB.core;

import java.util.Collection;

/**
 * A heap filled from a collection; remove drops the top, updateTop reorders after it changed.
 */
public abstract class HeapQueue<T> extends PriorityHeap<T> {

    public HeapQueue(Collection<T> elements) {
        for (T element : elements)
            add(element);
    }

    public void updateTop() {
        adjustTop();
    }

    public T remove() {
        return pop();
    }
}
