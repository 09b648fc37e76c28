package xDB.core;

import com.minetra.error.MinetraException;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A list of values kept as a chain of slot records (each a SlotRecord holding one value). The
 * chain starts at the root record, which a subclass keeps: it overrides getRoot and setRoot, or
 * getFirstNode (the same hook under its other name) and removeNode.
 */
public abstract class VersionNodeBase<T extends PageNodeBase> {

    public SlotRecord<T> getRoot() {
        return getFirstNode();
    }

    public SlotRecord<T> getFirstNode() {
        return getRoot();
    }

    /** Makes the record the first of the chain; by default the record's owner keeps the chain. */
    public void setRoot(SlotRecord<T> node) {
        if (node == null)
            throw new MinetraException(2, getClass().getName() + " does not set its first record");
        node.becomeRoot();
    }

    /** Puts a record at the front of the chain. */
    public void insertNode(SlotRecord<T> node) {
        node.setNext(getRoot());
        setRoot(node);
    }

    /** Puts a record at the end of the chain. */
    public void addNode(SlotRecord<T> node) {
        SlotRecord<T> last = getRoot();
        if (last == null) {
            setRoot(node);
            return;
        }
        for (SlotRecord<T> next = last.getNext(); next != null; next = next.getNext())
            last = next;
        last.setNext(node);
    }

    /** Unlinks a record from the chain and frees it. */
    public void removeNode(SlotRecord<T> node) {
        SlotRecord<T> next = node.getNext();
        SlotRecord<T> root = getRoot();
        if (root.equals(node)) {
            setRoot(next);
        } else {
            SlotRecord<T> prev = root;
            while (!node.equals(prev.getNext()))
                prev = prev.getNext();
            prev.setNext(next);
        }
        node.releaseSlot();
    }

    private SlotRecord<T> find(T value) {
        for (SlotRecord<T> node = getRoot(); node != null; node = node.getNext())
            if (value.equals(node.getValue()))
                return node;
        return null;
    }

    /** Removes the record holding the value; returns whether there was one. */
    public boolean removeValue(T value) {
        SlotRecord<T> node = find(value);
        if (node == null)
            return false;
        removeNode(node);
        return true;
    }

    public void deleteEntry(T value) {
        if (!removeValue(value))
            throw new MinetraException(2, "No entry " + value);
    }

    public void removeEntry(T value) {
        deleteEntry(value);
    }

    public void dropIndex(T value) {
        removeValue(value);
    }

    /** The values in chain order. */
    public Iterator<T> values() {
        return new Iterator<T>() {
            private SlotRecord<T> node = getRoot();

            public boolean hasNext() {
                return node != null;
            }

            public T next() {
                if (node == null)
                    throw new NoSuchElementException();
                T value = node.getValue();
                node = node.getNext();
                return value;
            }
        };
    }
}
