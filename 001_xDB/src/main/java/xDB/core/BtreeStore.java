package xDB.core;

import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The B-tree of an index. Its header page (type 8) keeps the root page @27 (7 bytes), the depth
 * @34, the size of the posting entries @35 (IndexStore.VALUE...), the key type @36 and the counts
 * of entries @37, keys @45 and references @53 (8 bytes each).
 * <p>
 * An entry is a key as IntCodec compares it (2-byte length, encoded key) followed by its posting:
 * the node id (8 bytes), then the position (2 bytes) if the entries keep positions, then the text
 * length (1 byte, IntCodec.encodeLength) if they keep text lengths. Entries are unique and sorted,
 * so the postings of a key follow one another by node id and position. In a leaf, slot i holds the
 * start of entry i and slot n (n entries) the end of the last one. A separator in an inner page is
 * the first entry of the page to its right.
 */
public final class BtreeStore extends BtreeIndex {

    static final int HEADER_PAGE_TYPE = 8;

    private static final int ROOT = 27, DEPTH = 34, VALUE_TYPE = 35, KEY_TYPE = 36, ENTRIES = 37, KEYS = 45,
            REFERENCES = 53;

    private static final int LEAF_DATA = 43;

    /** Whether the last insertIntoLeaf split its leaf instead of inserting. */
    private boolean retry;

    public BtreeStore(Page page, int slot) {
        super(page, slot);
    }

    /** A new empty tree whose header page is in the storage of the owner page. */
    static BtreeStore create(Session2 session, long ownerId, int keyType, int valueType) {
        Page page = session.allocatePage(ownerId, HEADER_PAGE_TYPE);
        byte[] data = page.getWritableData();
        data[VALUE_TYPE] = (byte) valueType;
        data[KEY_TYPE] = (byte) keyType;
        return new BtreeStore(page, 0);
    }

    /* ------------------------------------------------------------------
     *  Header
     * ------------------------------------------------------------------ */

    private byte[] header() {
        return getSlotPage().getData();
    }

    private byte[] writableHeader() {
        return getSlotPage().getWritableData();
    }

    @Override
    public void ensureOpen() {
        checkValid();
    }

    @Override
    public int getDepth() {
        return header()[DEPTH] & 0xff;
    }

    @Override
    public void setDepth(int depth) {
        writableHeader()[DEPTH] = (byte) depth;
    }

    @Override
    public long getRootPage() {
        return Page.readLong6(header(), ROOT);
    }

    @Override
    public void setRootPage(long pageNumber) {
        Page.writeLong6(writableHeader(), ROOT, pageNumber);
    }

    @Override
    public int getValueType() {
        return header()[VALUE_TYPE];
    }

    @Override
    public long getNumberOfKeys() {
        return Page.readLong(header(), KEYS);
    }

    public long getReferenceCount() {
        return Page.readLong(header(), REFERENCES);
    }

    private void addTo(int field, int delta) {
        byte[] data = writableHeader();
        Page.writeLong(data, field, Page.readLong(data, field) + delta);
    }

    @Override
    public void addToEntryCount(int delta) {
        addTo(ENTRIES, delta);
    }

    @Override
    public void setEntryCount(long count) {
        Page.writeLong(writableHeader(), ENTRIES, count);
    }

    @Override
    public void addToKeyCount(int delta) {
        addTo(KEYS, delta);
    }

    @Override
    public void setKeyCount(long count) {
        Page.writeLong(writableHeader(), KEYS, count);
    }

    @Override
    public void addToReferenceCount(int delta) {
        addTo(REFERENCES, delta);
    }

    @Override
    public void setReferenceCount(long count) {
        Page.writeLong(writableHeader(), REFERENCES, count);
    }

    /** Frees the header page; the tree's pages are freed first (destroy). */
    @Override
    public void releaseResources() {
        getSession().freePage(getId());
    }

    /* ------------------------------------------------------------------
     *  Leaf layout
     * ------------------------------------------------------------------ */

    private static int count(byte[] data) {
        return Page.readUnsignedShort(data, 27);
    }

    private static int slot(byte[] data, int i) {
        return Page.readUnsignedShort(data, data.length - 2 * (i + 1));
    }

    private static void setSlot(byte[] data, int i, int offset) {
        Page.writeShort(data, data.length - 2 * (i + 1), offset);
    }

    private static int entryLength(byte[] data, int i) {
        return slot(data, i + 1) - slot(data, i);
    }

    /** The first entry i with compareKeys(key, entry i) below limit (n if none). */
    private static int lowerBound(byte[] data, byte[] key, int limit) {
        int low = 0;
        for (int high = count(data); low < high;) {
            int mid = (low + high) >>> 1;
            if (compareKeys(key, data, slot(data, mid), entryLength(data, mid)) >= limit)
                low = mid + 1;
            else
                high = mid;
        }
        return low;
    }

    /** Whether the entry at off starts with the first len bytes of key. */
    private static boolean startsWith(byte[] data, int off, byte[] key, int len) {
        for (int i = 0; i < len; i++)
            if (data[off + i] != key[i])
                return false;
        return true;
    }

    private byte[] leaf(long pageId) {
        return getSession().getPage(pageId).getData();
    }

    /** Whether the entry before entry i (in this leaf or the leaves before it) has the key. */
    private boolean keyBefore(byte[] data, int i, byte[] key) {
        while (i == 0) {
            long prev = Page.readLong6(data, 29);
            if (prev == 0L)
                return false;
            data = leaf(prev);
            i = count(data);
        }
        return sameKey(key, data, slot(data, i - 1));
    }

    /** Whether entry i (in this leaf or the leaves after it) has the key. */
    private boolean keyAt(byte[] data, int i, byte[] key) {
        while (i == count(data)) {
            long next = Page.readLong6(data, 36);
            if (next == 0L)
                return false;
            data = leaf(next);
            i = 0;
        }
        return sameKey(key, data, slot(data, i));
    }

    /* ------------------------------------------------------------------
     *  Insert and remove
     * ------------------------------------------------------------------ */

    private int postingOffset() {
        return 8 + (getValueType() >= VALUE_POSITION ? 2 : 0);
    }

    /**
     * The entry of the key and posting. With full false (a removal) the text length is left out,
     * so that the key matches the entry whatever text length it was stored with.
     */
    @Override
    public SearchKey makeSearchKey(Object key, long value, int position, int textLength, boolean full) {
        byte[] k = toKeyBytes(key);
        int size = getValueType();
        checkKeyLength(getSession(), k.length + size);
        byte[] entry = Arrays.copyOf(k, k.length + (full ? size : postingOffset()));
        Page.writeLong(entry, k.length, value);
        if (size >= VALUE_POSITION)
            Page.writeShort(entry, k.length + 8, Math.max(0, Math.min(position, 0xffff)));
        if (full && (size == VALUE_TEXT_LENGTH || size == VALUE_POSITION_TEXT_LENGTH))
            entry[entry.length - 1] = (byte) encodeLength(textLength);
        return new SearchKey(entry, k.length, value, position, textLength);
    }

    @Override
    public boolean needsRetry() {
        return retry;
    }

    /**
     * Inserts the entry, or, when the leaf is full, moves its upper half to a new leaf and returns
     * the split; the insert then runs again from the root.
     */
    @Override
    public SplitInfo insertIntoLeaf(Page page, SearchKey key, boolean unique) {
        byte[] data = page.getData();
        int n = count(data);
        int pos = lowerBound(data, key.key, 1);
        int match = key.keyLength + postingOffset();
        if (pos > 0 && startsWith(data, slot(data, pos - 1), key.key, match)
                || pos < n && startsWith(data, slot(data, pos), key.key, match)) {
            retry = false;
            return null;
        }
        boolean before = keyBefore(data, pos, key.key);
        boolean after = keyAt(data, pos, key.key);
        if (unique && (before || after))
            rejectKey(key.key, 0, key.key.length);
        int len = key.key.length;
        int end = slot(data, n);
        if (len + 2 > data.length - 2 * (n + 1) - end) {
            retry = true;
            return splitLeaf(page);
        }
        data = page.getWritableData();
        int start = slot(data, pos);
        System.arraycopy(data, start, data, start + len, end - start);
        System.arraycopy(key.key, 0, data, start, len);
        for (int i = n; i >= pos; i--)
            setSlot(data, i + 1, slot(data, i) + len);
        Page.writeShort(data, 27, n + 1);
        incrementEntryCount();
        if (!before && !after)
            incrementKeyCount();
        retry = false;
        return null;
    }

    /** Moves the entries of the leaf's upper half of bytes to a new leaf after it. */
    private SplitInfo splitLeaf(Page page) {
        Page right = splitPage(page);
        byte[] data = page.getWritableData();
        int n = count(data);
        int half = (LEAF_DATA + slot(data, n)) / 2;
        int m = 1;
        while (m < n - 1 && slot(data, m) < half)
            m++;
        byte[] rdata = right.getWritableData();
        int from = slot(data, m);
        int end = slot(data, n);
        System.arraycopy(data, from, rdata, LEAF_DATA, end - from);
        for (int i = m; i <= n; i++)
            setSlot(rdata, i - m, slot(data, i) - from + LEAF_DATA);
        Page.writeShort(rdata, 27, n - m);
        Page.writeShort(data, 27, m);
        SplitInfo split = new SplitInfo(Arrays.copyOfRange(data, from, slot(data, m + 1)), 0, slot(data, m + 1) - from);
        split.rightPageNumber = right.getPageId();
        return split;
    }

    @Override
    public boolean removeFromLeaf(Page page, SearchKey key) {
        byte[] data = page.getData();
        int n = count(data);
        int pos = lowerBound(data, key.key, 1);
        if (pos == n || !startsWith(data, slot(data, pos), key.key, key.key.length))
            return false;
        boolean keyGone = !keyBefore(data, pos, key.key) && !keyAt(data, pos + 1, key.key);
        data = page.getWritableData();
        int start = slot(data, pos);
        int len = entryLength(data, pos);
        int end = slot(data, n);
        System.arraycopy(data, start + len, data, start, end - start - len);
        for (int i = pos + 1; i <= n; i++)
            setSlot(data, i - 1, slot(data, i) - len);
        Page.writeShort(data, 27, n - 1);
        decrementEntryCount();
        if (keyGone)
            decrementKeyCount();
        if (n > 1)
            return false;
        unlinkPage(data);
        return true;
    }

    /* ------------------------------------------------------------------
     *  Lookup
     * ------------------------------------------------------------------ */

    /** The leaf and index of the first entry of the key of entry i, going back across leaves. */
    private long[] firstOfKey(byte[] data, int i, byte[] key) {
        long pageId = Page.readPageId(data);
        for (;;) {
            if (i > 0) {
                if (!sameKey(key, data, slot(data, i - 1)))
                    break;
                i--;
                continue;
            }
            long prev = Page.readLong6(data, 29);
            if (prev == 0L)
                break;
            byte[] p = leaf(prev);
            int n = count(p);
            if (n == 0 || !sameKey(key, p, slot(p, n - 1)))
                break;
            data = p;
            pageId = prev;
            i = n - 1;
        }
        return new long[] { pageId, i };
    }

    /** The node of the first entry under the key, or null. */
    @Override
    public DomNodeBase findEntryInLeaf(Page page, byte[] searchKey) {
        byte[] data = page.getData();
        int i = lowerBound(data, searchKey, 1);
        while (i == count(data)) {
            long next = Page.readLong6(data, 36);
            if (next == 0L)
                return null;
            data = leaf(next);
            i = 0;
        }
        if (!sameKey(searchKey, data, slot(data, i)))
            return null;
        long[] first = firstOfKey(data, i, searchKey);
        data = leaf(first[0]);
        int off = slot(data, (int) first[1]);
        return DomNodeBase.lookup(getSession(), Page.readLong(data, off + 2 + Page.readUnsignedShort(data, off)));
    }

    @Override
    public Cursor newCursor(Page page, boolean descending, byte[] searchKey, boolean prefix, boolean exclusive) {
        byte[] data = page.getData();
        return new KeyCursor(page.getPageId(), descending ? count(data) - 1 : 0, descending, searchKey, prefix,
                exclusive);
    }

    @Override
    public Cursor newRangeCursor(Page page, boolean descending, int limit, byte[] searchKey, boolean startPrefix,
            boolean startExclusive, byte[] endSearchKey, boolean endPrefix, boolean endExclusive) {
        int i = lowerBound(page.getData(), searchKey, limit);
        return new KeyCursor(page.getPageId(), descending ? i - 1 : i, descending, endSearchKey, endPrefix,
                endExclusive);
    }

    /**
     * The keys from a position on, in either direction, up to an end key. next returns each
     * distinct key once, decoded; resolve gives the postings of the key returned last.
     */
    private final class KeyCursor implements Cursor {

        private final boolean descending;

        private final byte[] endKey;

        private final int endLimit;

        /** The entry to look at next (an index past either end moves to the next leaf). */
        private long pageId;

        private int index;

        private boolean done;

        /** The key returned last, and the leaf and index of its first entry. */
        private byte[] key;

        private long keyPage;

        private int keyIndex;

        KeyCursor(long pageId, int index, boolean descending, byte[] endKey, boolean endPrefix, boolean endExclusive) {
            this.pageId = pageId;
            this.index = index;
            this.descending = descending;
            this.endKey = endKey;
            this.endLimit = endExclusive == descending ? (endPrefix ? -1 : 0) : 1;
        }

        /** Moves to a valid entry that is not of the key returned last; false at the end. */
        private byte[] position() {
            byte[] data = leaf(pageId);
            for (;;) {
                if (index < 0 || index >= count(data)) {
                    long link = Page.readLong6(data, descending ? 29 : 36);
                    if (link == 0L)
                        return null;
                    pageId = link;
                    data = leaf(link);
                    index = descending ? count(data) - 1 : 0;
                } else if (key != null && sameKey(key, data, slot(data, index))) {
                    index += descending ? -1 : 1;
                } else {
                    return data;
                }
            }
        }

        @Override
        public boolean hasNext() {
            if (done)
                return false;
            byte[] data = position();
            if (data != null && endKey != null) {
                int cmp = compareKeys(endKey, data, slot(data, index), entryLength(data, index));
                if ((cmp < endLimit) != descending)
                    data = null;
            }
            done = data == null;
            return !done;
        }

        @Override
        public Object next() {
            if (!hasNext())
                throw new NoSuchElementException();
            byte[] data = leaf(pageId);
            int off = slot(data, index);
            key = Arrays.copyOfRange(data, off, off + 2 + Page.readUnsignedShort(data, off));
            keyPage = pageId;
            keyIndex = index;
            if (descending) {
                long[] first = firstOfKey(data, index, key);
                keyPage = first[0];
                keyIndex = (int) first[1];
                pageId = keyPage;
                index = keyIndex - 1;
            }
            return keyOf(key, 0);
        }

        @Override
        public Postings resolve() {
            if (key == null)
                throw new IllegalStateException();
            return new LeafPostings(keyPage, keyIndex - 1, key);
        }
    }

    /**
     * The postings of one key: its entries from the first one on, across leaves.
     */
    private final class LeafPostings extends PostingListIterator {

        private final byte[] key;

        private long pageId;

        /** The entry loaded last. */
        private int index;

        LeafPostings(long pageId, int index, byte[] key) {
            this.pageId = pageId;
            this.index = index;
            this.key = key;
        }

        private LeafPostings(LeafPostings from) {
            super(from);
            this.pageId = from.pageId;
            this.index = from.index;
            this.key = from.key;
        }

        @Override
        public boolean advance() {
            byte[] data = leaf(pageId);
            int i = index + 1;
            long page = pageId;
            while (i >= count(data)) {
                page = Page.readLong6(data, 36);
                if (page == 0L)
                    return false;
                data = leaf(page);
                i = 0;
            }
            int off = slot(data, i);
            if (!sameKey(key, data, off))
                return false;
            pageId = page;
            index = i;
            load(data, off + key.length, getValueType());
            return true;
        }

        @Override
        public Postings copyIterator() {
            return new LeafPostings(this);
        }
    }

    /* ------------------------------------------------------------------
     *  Bulk build and the rest
     * ------------------------------------------------------------------ */

    @Override
    public LongMap newEntryMap(CacheBudget cache) {
        return new Creator(cache);
    }

    /**
     * Collects entries and writes them when its cache is cleared: into an empty tree bottom up,
     * into a tree that has entries one by one.
     */
    private final class Creator extends BtreeIndexCreator {

        private byte[] last;

        Creator(CacheBudget cache) {
            super(cache, BtreeStore.this);
            referenceCount = getReferenceCount();
        }

        @Override
        protected byte[] makeEntry(Object key, long value, int textLength, int position) {
            return makeSearchKey(key, value, position, textLength, true).key;
        }

        @Override
        protected void write(List<byte[]> sorted) {
            if (getDepth() == 0) {
                entryCount = 0;
                keyCount = 0;
                last = null;
                byte[] run = new byte[sorted.stream().mapToInt(e -> e.length + 2).sum()];
                int off = 0;
                for (byte[] e : sorted) {
                    Page.writeShort(run, off, e.length);
                    System.arraycopy(e, 0, run, off + 2, e.length);
                    off += 2 + e.length;
                }
                buildIndex(new byte[][] { run }, new int[] { 0 });
                return;
            }
            int size = getValueType();
            for (byte[] e : sorted) {
                int k = 2 + Page.readUnsignedShort(e, 0);
                byte[] encoded = Arrays.copyOfRange(e, 2, k);
                int position = size >= VALUE_POSITION ? Page.readUnsignedShort(e, k + 8) : 0;
                int textLength = size == VALUE_TEXT_LENGTH || size == VALUE_POSITION_TEXT_LENGTH
                        ? decodeLength(e[e.length - 1] & 0xff) : 0;
                insert(encoded, Page.readLong(e, k), textLength, position, false);
            }
        }

        /** Appends the entry to the rightmost leaf, or to a new leaf after it when full. */
        @Override
        public SplitInfo insertEntry(Page page, byte[] dataheap, int offheap, int len) {
            if (last != null && last.length == len
                    && compareEntries(last, 0, len, dataheap, offheap, len) == 0)
                return null;
            entryCount++;
            if (last == null || !sameKey(last, dataheap, offheap))
                keyCount++;
            last = Arrays.copyOfRange(dataheap, offheap, offheap + len);
            byte[] data = page.getData();
            int n = count(data);
            int end = slot(data, n);
            SplitInfo split = null;
            if (len + 2 > data.length - 2 * (n + 1) - end) {
                page = splitPage(page);
                split = new SplitInfo(last, 0, len);
                split.rightPageNumber = page.getPageId();
                n = 0;
                end = LEAF_DATA;
            }
            data = page.getWritableData();
            System.arraycopy(dataheap, offheap, data, end, len);
            setSlot(data, n + 1, end + len);
            Page.writeShort(data, 27, n + 1);
            return split;
        }
    }

    @Override
    public void attachNode(BtreeNode node) {
        node.attachTo(this);
    }

    @Override
    public String toString() {
        return "B-tree " + Long.toHexString(getId());
    }
}
