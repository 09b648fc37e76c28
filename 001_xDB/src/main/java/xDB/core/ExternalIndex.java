package xDB.core;

import com.minetra.core.interfaces.MinetraSegmentIf;

import java.util.List;

/**
 * The target of a stored index as the segment handling and the key iterators see it: its entries
 * by key, and the state of the segment it is on (kept in the index's record).
 */
public class ExternalIndex {

    private final Index index;

    public ExternalIndex(Index index) {
        this.index = index;
    }

    public void setState(MinetraSegmentIf.SegmentState state) {
        index.setStateCode(state.ordinal());
    }

    public void setSegmentState(MinetraSegmentIf.SegmentState state) {
        setState(state);
    }

    /** The postings of a key (its components), null if the index has no such key. */
    public PostingEntry getEntry(List<?> key, int lockType) {
        Object k = key.size() == 1 ? key.get(0) : key;
        Cursor cursor = index.getImplementation().openCursor(k, k, false, false, false, false, false);
        if (!cursor.hasNext())
            return null;
        cursor.next();
        return cursor.getCurrentEntry();
    }
}
