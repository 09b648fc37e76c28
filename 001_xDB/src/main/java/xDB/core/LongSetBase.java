package xDB.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Base of the sets of long ids, kept in a hash table of Entry chains that the subclass owns.
 */
public abstract class LongSetBase implements Iterable<Long> {

    /** One id in a bucket chain. */
    protected static final class Entry {
        final long value;
        final Entry next;

        Entry(long value, Entry next) {
            this.value = value;
            this.next = next;
        }
    }

    /** The highest id known when the set was made. */
    protected final long committed;

    /**
     * @param size the number of buckets the subclass allocates
     */
    protected LongSetBase(int size, long committed) {
        this.committed = committed;
    }

    /**
     * Fills the set from a session; subclasses add their entries.
     */
    public void load(Session session) {
    }

    public abstract boolean contains(long id);

    public abstract int size();

    public abstract Iterator<Long> iterator();

    private static int bucket(Entry[] entries, long id) {
        return Math.floorMod(PageIdUtil.hash(id), entries.length);
    }

    protected static boolean containsEntry(Entry[] entries, long id) {
        for (Entry e = entries[bucket(entries, id)]; e != null; e = e.next)
            if (e.value == id)
                return true;
        return false;
    }

    protected static int countEntries(Entry[] entries) {
        int n = 0;
        for (Entry head : entries)
            for (Entry e = head; e != null; e = e.next)
                n++;
        return n;
    }

    protected static Iterator<Long> entryIterator(final Entry[] entries) {
        return new Iterator<Long>() {
            private int index = -1;
            private Entry current;

            public boolean hasNext() {
                while (current == null && index + 1 < entries.length)
                    current = entries[++index];
                return current != null;
            }

            public Long next() {
                if (!hasNext())
                    throw new NoSuchElementException();
                long value = current.value;
                current = current.next;
                return value;
            }
        };
    }

    /**
     * Replaces the entries with the given ids.
     */
    protected static void loadEntries(Entry[] entries, long[] ids) {
        java.util.Arrays.fill(entries, null);
        for (long id : ids) {
            if (!containsEntry(entries, id)) {
                int b = bucket(entries, id);
                entries[b] = new Entry(id, entries[b]);
            }
        }
    }
}
