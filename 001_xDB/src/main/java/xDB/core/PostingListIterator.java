package xDB.core;

import com.minetra.error.MinetraException;

import java.util.NoSuchElementException;

/**
 * <p>Implements an iterator over a posting list in a full text index.</p>
 */
public abstract class PostingListIterator implements Postings {
    /**
     * Walks posting entries, each an 8-byte value with an optional position and text length.
     * Entries for the same value follow one another, one per position. lastValue is the value
     * returned last; phraseState is -1 without positions, 1 when an unread position is loaded, and
     * 0 once that position has been taken.
     */
    private long lastValue;

    private boolean hasValue;

    private long currentValue;

    private int textLength;

    private int phraseState;

    private int position;

    private int valueCount;

    private int cachedSize = -1;

    private boolean valueConsumed;

    //
    // constructor
    //
    public PostingListIterator() {
    }

    //
    // constructor
    //
    public PostingListIterator(
            PostingListIterator iter // PostingListIterator
    ) {
        // Only the current value is taken over; counts, positions and the cached size start fresh.
        if (iter != null) {
            hasValue = true;
            currentValue = iter.currentValue;
        }
    }

    //
    // advance to the next set of postings. This is
    // implemented in the subclasses.
    //
    public abstract boolean advance();

    //
    // load a posting linkedlist entry into the iterator
    //
    public final void load(
            byte[] bytes, // byte[]
            int offset, // int
            int valueSize // int
    ) {
        hasValue = true;
        currentValue = Page.readLong(bytes, offset);

        // Entry sizes: 8 is the value only; 9 adds a length byte; 10 adds a 2-byte position; 11
        // adds position and length byte. Any other size leaves the position state unchanged.
        switch (valueSize) {
            case 8:
                phraseState = -1;
                break;
            case 9:
                phraseState = -1;
                textLength = IntCodec.decodeLength(Page.readUnsignedByte(bytes, offset + 8));
                break;
            case 10:
                phraseState = 1;
                position = Page.readUnsignedShort(bytes, offset + 8);
                break;
            case 11:
                phraseState = 1;
                position = Page.readUnsignedShort(bytes, offset + 8);
                textLength = IntCodec.decodeLength(Page.readUnsignedByte(bytes, offset + 10));
                break;
        }
    }

    //
    // Return:
    // true if next row is available
    // false if no next value is available
    //
    public final boolean hasNextValue2() {
        valueConsumed = false;
        // see if a value is loaded in the buffers
        while (!hasValue || (valueCount > 0 && currentValue == lastValue)) {
            // or we can still advance
            if (!advance()) {
                return false;
            }
        }
        return true;
    }

    //
    // get the next value
    //
    public final long nextValue2() {
        if (!hasNextValue2()) {
            throw new NoSuchElementException();
        }
        valueConsumed = true;
        lastValue = currentValue;
        hasValue = false;
        valueCount++;
        return lastValue;
    }

    //
    // get the size (length) of the current text value as it is
    // in the current posting entry
    //
    public int getTextLength() {
        return textLength;
    }

    //
    // Return:
    // true if next position is available
    // false if no next position is available
    //
    public final boolean hasNextPosition() {
        checkPhraseSupport();
        // Positions belong to the value returned by nextValue2. Any hasNextValue2 call clears that
        // state, including one made from getSize.
        if (!valueConsumed) {
            throw new MinetraException(2, "hasNextPosition cannot be called between hasNextValue() and nextValue()");
        }
        // The loaded position was already taken, so the next entry is loaded; it still belongs to
        // this value only if its value equals lastValue.
        if (phraseState == 0) {
            // Advance to next value if available
            if (!advance()) {
                return false;
            }
        }
        // See if there are still positions for the current value
        return currentValue == lastValue;
    }

    //
    // get the next position. Only available after succesfull
    // hasNextPosition call
    //
    public final int nextPosition() {
        checkPhraseSupport();
        if (!hasNextPosition()) {
            throw new NoSuchElementException();
        }
        phraseState = 0;
        return position;
    }

    private void checkPhraseSupport() {
        if (phraseState == -1) {
            throw new UnsupportedOperationException("Phrase search for full text indexes without FTI_SUPPORT_PHRASES option not supported");
        }
    }

    //
    // make a copy of this iterator
    //
    public abstract Postings copyIterator();

    //
    // return the number of values, counting at most up to 200
    //
    public int getSize() {
        // Computed once and cached: values already returned plus those a copy can still read.
        // Counting stops at 200, so 5 returned and 500 remaining gives 200. Later reads do not
        // update it.
        if (cachedSize < 0) {
            cachedSize = valueCount;
            if (hasNextValue2()){
                Postings iter = copyIterator();
                while (iter.hasNextValue2() && cachedSize < 200) {
                    iter.nextValue2();
                    cachedSize++;
                }
            }
        }
        return cachedSize;
    }
}
