package xDB.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A binary heap whose top is the least element by lessThan.
 */
public abstract class PriorityHeap<T> implements Iterable<T> {
    private final List<T> heap = new ArrayList<T>();

    public abstract boolean lessThan(T first, T second);

    public void add(T element) {
        heap.add(element);
        int i = heap.size() - 1;
        while (i > 0) {
            int parent = (i - 1) / 2;
            if (!lessThan(heap.get(i), heap.get(parent)))
                break;
            swap(i, parent);
            i = parent;
        }
    }

    /** The least element, or null when the heap is empty. */
    public T peek() {
        return heap.isEmpty() ? null : heap.get(0);
    }

    /** Removes and returns the least element, or null when the heap is empty. */
    public T pop() {
        if (heap.isEmpty())
            return null;
        T top = heap.get(0);
        T last = heap.remove(heap.size() - 1);
        if (!heap.isEmpty()) {
            heap.set(0, last);
            adjustTop();
        }
        return top;
    }

    /** Restores the order after the top element changed. */
    public void adjustTop() {
        int i = 0;
        int size = heap.size();
        while (true) {
            int least = i;
            int left = 2 * i + 1;
            if (left < size && lessThan(heap.get(left), heap.get(least)))
                least = left;
            if (left + 1 < size && lessThan(heap.get(left + 1), heap.get(least)))
                least = left + 1;
            if (least == i)
                return;
            swap(i, least);
            i = least;
        }
    }

    public int size() {
        return heap.size();
    }

    public boolean isEmpty() {
        return heap.isEmpty();
    }

    public void clear() {
        heap.clear();
    }

    /** The elements in no particular order. */
    public Iterator<T> iterator() {
        return heap.iterator();
    }

    private void swap(int i, int j) {
        T t = heap.get(i);
        heap.set(i, heap.get(j));
        heap.set(j, t);
    }
}
