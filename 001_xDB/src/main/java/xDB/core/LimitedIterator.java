package xDB.core;

/**
 * Implements item sequence that returns a limited number of items from another
 * sequence.
 *
 */
public final class LimitedIterator extends ItemSequence {

    private final ItemSequence inner;
    private long remaining;

    /**
     * Creates a new limited sequence.
     *
     * @param result the original result
     * @param length remaining length
     */
    public LimitedIterator(final ItemSequence result, final long length) {
        super(result.getInfo(), result.context);
        this.inner = result;
        this.remaining = length;
    }

    /**
     * Returns the next item in the sequence.
     *
     * @return next item or null if there are no more items
     */
    @Override
    public Item nextItem() {
        // Once the limit is used up, the inner sequence is never advanced again, and a zero or
        // negative length gives an empty sequence. The count still drops when the inner sequence
        // is already exhausted.
        if (remaining > 0) {
            remaining--;
            return inner.nextItem();
        }
        return null;
    }

    @Override
    public int getProperties() {
        return inner.getProperties();
    }
}
