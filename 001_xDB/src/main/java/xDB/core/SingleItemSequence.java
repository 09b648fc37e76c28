package xDB.core;

import java.util.List;

/** A sequence consisting of a single item. */
public abstract class SingleItemSequence
        implements Bindable {

    /**
     * Gets the only item of this sequence.
     * @return The only item of this sequence.
     */
    public abstract Item getItem();

    /**
     * Gets the item at given index of this sequence, or `null` if
     * the sequence is not large enough.
     * @param index 0-based index of requested item.
     * @return The requested item or `null`.
     */
    public Item getItemAt(int index) {
        // Only index 0 exists; negative and larger indexes both give null.
        if (index == 0)
            return getItem();
        return null;
    }

    /**
     * Gets the items of this sequence; not supported here.
     * @return `null`.
     */
    public List<? extends Item> getItems() {
        return null;
    }

    /**
     * Returns the count of items in this sequence.
     */
    public long getCount() {
        return 1;
    }

    /**
     * Returns the kind of this sequence.
     */
    public int getKind() {
        return 15;
    }

}
