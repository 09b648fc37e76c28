package xDB.core;

/**
 * Builds an index from sorted runs of entries. A run is a byte array of entries, each a 2-byte
 * length and the entry's bytes; dataheap and offsetheap hold the runs and the offset of each run's
 * current entry as a heap ordered by those entries, so dataheap[0] is the smallest. A run that is
 * used up leaves the heap, and dataheap[0] is null once all are.
 */
public abstract class IndexCreator extends LongMap {

    /** The reference count the built index gets. */
    public long referenceCount;

    private final IntCodec index;

    public IndexCreator(CacheBudget cache, IntCodec index) {
        super(cache);
        this.index = index;
    }

    public abstract long getIndexId();

    public abstract void buildIndex(byte[][] dataheap, int[] offsetheap);

    public Session2 getIndexSession() {
        return index.getIndexSession();
    }

    @Override
    public Session2 getCatalog() {
        return getIndexSession();
    }

    /** Moves run i of the heap to its next entry and restores the heap order. */
    public void advance(byte[][] dataheap, int[] offsetheap, int i) {
        int size = 0;
        while (size < dataheap.length && dataheap[size] != null)
            size++;
        int off = offsetheap[i] + 2 + Page.readUnsignedShort(dataheap[i], offsetheap[i]);
        if (off + 2 <= dataheap[i].length && Page.readUnsignedShort(dataheap[i], off) != 0) {
            offsetheap[i] = off;
        } else {
            size--;
            dataheap[i] = dataheap[size];
            offsetheap[i] = offsetheap[size];
            dataheap[size] = null;
        }
        for (;;) {
            int smallest = i;
            for (int child = 2 * i + 1; child <= 2 * i + 2 && child < size; child++)
                if (compare(dataheap, offsetheap, child, smallest) < 0)
                    smallest = child;
            if (smallest == i)
                return;
            byte[] d = dataheap[i];
            dataheap[i] = dataheap[smallest];
            dataheap[smallest] = d;
            int o = offsetheap[i];
            offsetheap[i] = offsetheap[smallest];
            offsetheap[smallest] = o;
            i = smallest;
        }
    }

    private static int compare(byte[][] dataheap, int[] offsetheap, int a, int b) {
        byte[] x = dataheap[a], y = dataheap[b];
        int xo = offsetheap[a], yo = offsetheap[b];
        return IntCodec.compareEntries(x, xo + 2, Page.readUnsignedShort(x, xo), y, yo + 2,
                Page.readUnsignedShort(y, yo));
    }
}
