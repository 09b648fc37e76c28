package xDB.core;

import com.minetra.error.MinetraException;
import com.minetra.error.MinetraLockNotGrantedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Set;

/**
 * Base of the records stored in page slots, and the page-level helpers that Page and the lock
 * manager use.
 * <p>
 * A slotted page keeps after the common header the number of slots @27 (2 bytes), the end of the
 * record data @29 (2 bytes), the owner's chain of pages @31 (7 bytes: in the owner page the newest
 * page of the owner, in the others the page allocated before them) and, in the owner page, the
 * page new records go to @38 (7 bytes); records start @45. The slot table grows down from the end
 * of the page: the start of slot s is at {@link #slotOffset}, its end two bytes below. The data of
 * the records is kept contiguous. A record that no longer fits in its page moves to another page
 * of its owner and leaves a redirect in its slot: -128 followed by the variable-length difference
 * to its new address (-127 followed by 8 bytes: the absolute address). An address is the page id
 * shifted left by 8 bits plus the slot, so a page has at most 255 slots.
 * <p>
 * Variable-length numbers use the format of Deserializer.readLong/readInt: the leading one bits
 * of the first byte give the number of bytes that follow. Differences are stored zigzag-encoded.
 * Callers of the slot layer know the helpers under several names (those of SlotValue, SlotValue2,
 * ValueRecord and DocumentNode's records); each is defined here once and the others call it.
 */
public abstract class PageNodeBase {

    /** Offset of the last-modified time (seconds since 1970) in an owner page's header. */
    private static final int LAST_MODIFIED = 15;

    static final int SLOT_COUNT = 27;

    static final int DATA_END = 29;

    static final int CHAIN = 31;

    static final int FILL_PAGE = 38;

    static final int DATA_START = 45;

    static final int MAX_SLOTS = 255;

    /** Page type of slotted pages. */
    static final int SLOT_PAGE_TYPE = 3;

    /** Page type of the pages of a byte chain (big strings, blob contents). */
    static final int DATA_PAGE_TYPE = 4;

    /** In a data page: the next page of the same byte chain @38, the bytes used @45, data @47. */
    static final int DATA_NEXT = 38;

    static final int DATA_LENGTH = 45;

    static final int DATA_BYTES = 47;

    private Session2 session;

    private long pageId;

    private int slot;

    public PageNodeBase(Page page, int slot) {
        setLocation(page, slot);
    }

    /* ------------------------------------------------------------------
     *  Page helpers for Page and the lock manager
     * ------------------------------------------------------------------ */

    /**
     * Stamps an owner page with the current time.
     */
    public static void updateLastModified(byte[] data) {
        Page.writeInt(data, LAST_MODIFIED, (int) (System.currentTimeMillis() / 1000L));
    }

    /** The last-modified time of an owner page, in milliseconds. */
    static long readLastModified(byte[] data) {
        return (Page.readInt(data, LAST_MODIFIED) & 0xffffffffL) * 1000L;
    }

    /**
     * Takes a read lock on the page for the page's transaction if it is free now.
     */
    public static boolean tryReadLock(Page page) {
        return tryLock(page, 0);
    }

    /**
     * Takes a write lock on the page for the page's transaction if it is free now.
     */
    public static boolean tryWriteLock(Page page) {
        return tryLock(page, 1);
    }

    private static boolean tryLock(Page page, int type) {
        Session session = (Session) page.getSession();
        try {
            session.getServer().getLockManager().lock(session, page.getPageId(), type, 0);
            return true;
        } catch (MinetraLockNotGrantedException e) {
            return false;
        }
    }

    /**
     * Prints the id, owner and type of a page.
     */
    public static void printPage(PrintWriter out, Page page) {
        byte[] data = page.getData();
        out.print("page 0x" + Long.toHexString(page.getPageId()) + " owner 0x"
                + Long.toHexString(Page.readOwnerId(data)) + " type " + Page.getPageType(data));
    }

    /* ------------------------------------------------------------------
     *  Location
     * ------------------------------------------------------------------ */

    /** Binds this record to a slot; a null page leaves it unbound (deserialization binds it later). */
    public void setLocation(Page page, int slot) {
        this.session = page == null ? null : page.getSession();
        this.pageId = page == null ? 0L : page.getPageId();
        this.slot = slot;
    }

    public void bindTo(Page page, int slot) {
        setLocation(page, slot);
    }

    public void touchSlot(Page page, int slot) {
        setLocation(page, slot);
    }

    public Session2 getSession() {
        return session;
    }

    /** The page of the record's slot (its home, which may hold a redirect). */
    public Page getSlotPage() {
        return session.getPage(pageId);
    }

    public Page getPage() {
        return getSlotPage();
    }

    public int getSlot() {
        return slot;
    }

    public long getPageId() {
        return pageId;
    }

    /** The address of the record: page id and slot. */
    public long getAddress() {
        return addressOf(pageId, slot);
    }

    public long getBasePosition() {
        return getAddress();
    }

    public long getBaseRef() {
        return getAddress();
    }

    /** The page id of the record's home slot. */
    public long getPageNumber() {
        return pageId;
    }

    /** The owner page of the record, which stands for the storage the record belongs to. */
    public long getOwnerId() {
        return Page.readOwnerId(getSlotPage().getData());
    }

    public long getStorageId() {
        return getOwnerId();
    }

    public int getPageSize() {
        return session.getPageSize();
    }

    /** The absolute address a -127 redirect stores after its marker. */
    public long getRedirectAddress() {
        byte[] data = getSlotPage().getData();
        return readLong(data, recordStart(data, slot) + 1);
    }

    public long getRedirectPosition() {
        return getRedirectAddress();
    }

    public long getOverflowPosition() {
        return getRedirectAddress();
    }

    public long getFallbackRef() {
        return getRedirectAddress();
    }

    /** Whether the record is in the transaction's in-memory pages. */
    public boolean isTemporary() {
        return PageIdUtil.fileIdOf(pageId) == Session2.TEMPORARY_FILE;
    }

    public Session2 getStorage() {
        return session;
    }

    public static long addressOf(long pageId, int slot) {
        return pageId << 8 | slot;
    }

    public static long pageIdOf(long address) {
        return address >>> 8;
    }

    public static int slotAt(long address) {
        return (int) (address & 0xff);
    }

    public static int slotOf(long address) {
        return slotAt(address);
    }

    public Page pageAt(long address) {
        return session.getPage(pageIdOf(address));
    }

    public Page getPageOf(long address) {
        return pageAt(address);
    }

    public static Page loadPage(Session2 session, long address) {
        return session.loadPage(pageIdOf(address));
    }

    public static Page fetchPage(Session2 session, long address) {
        return loadPage(session, address);
    }

    public static Page writablePageAt(Session2 session, long address) {
        Page page = loadPage(session, address);
        page.getWritableData();
        return page;
    }

    /* ------------------------------------------------------------------
     *  Access checks
     * ------------------------------------------------------------------ */

    public void checkValid() {
        if (session == null)
            throw new MinetraException(111, getClass().getName() + "(unbound)");
        session.checkOpen();
        session.checkTransaction();
    }

    public void checkReadAccess() {
        checkValid();
    }

    /** Records in the transaction's in-memory pages may change in a read-only transaction too. */
    public void checkWriteAccess() {
        checkValid();
        if (!isTemporary())
            session.checkUpdateAllowed();
    }

    public void ensureLoaded() {
        checkValid();
    }

    public void ensureOpen() {
        checkValid();
    }

    public void checkReadable() {
        checkReadAccess();
    }

    public void checkWritable() {
        checkWriteAccess();
    }

    /* ------------------------------------------------------------------
     *  Variable-length numbers
     * ------------------------------------------------------------------ */

    /** Bytes of the variable-length form of a long. */
    public static int encodedLength(long v) {
        if (v < 0)
            return 9;
        int n = 1;
        while (n < 9 && v >= 1L << (7 * n))
            n++;
        return n;
    }

    public static int varLength(long v) {
        return encodedLength(v);
    }

    public static int packedLongLength(long v) {
        return encodedLength(v);
    }

    /** Bytes of the variable-length form of an int (5 for negative values and those of 28 bits or more). */
    public static int encodedSize(int v) {
        return v < 0 ? 5 : Math.min(encodedLength(v), 5);
    }

    public static int packedIntLength(int v) {
        return encodedSize(v);
    }

    /** Bytes taken by the variable-length long stored at off. */
    public static int varLength(byte[] data, int off) {
        int b = data[off] & 0xff;
        int n = 1;
        while (n < 9 && (b & (0x80 >> (n - 1))) != 0)
            n++;
        return n;
    }

    public static int readVarLength(byte[] data, int off) {
        return varLength(data, off);
    }

    public static int packedLongLengthAt(byte[] data, int off) {
        return varLength(data, off);
    }

    public static int pointerSizeAt(byte[] data, int off) {
        return varLength(data, off);
    }

    /** Bytes taken by the variable-length int stored at off. */
    public static int encodedSizeAt(byte[] data, int off) {
        return Math.min(varLength(data, off), 5);
    }

    public static int packedIntLengthAt(byte[] data, int off) {
        return encodedSizeAt(data, off);
    }

    public static long readVarLong(byte[] data, int off) {
        int n = varLength(data, off);
        long v = n == 9 ? 0 : (data[off] & 0xff) & (0xff >> n);
        for (int i = 1; i < n; i++)
            v = v << 8 | (data[off + i] & 0xff);
        return v;
    }

    public static long readPackedLong(byte[] data, int off) {
        return readVarLong(data, off);
    }

    public static long readEncodedLong(byte[] data, int off) {
        return readVarLong(data, off);
    }

    /** Writes a variable-length long and returns its length. */
    public static int writeVarLong(byte[] data, int off, long v) {
        int n = encodedLength(v);
        for (int i = n - 1; i > 0; i--, v >>>= 8)
            data[off + i] = (byte) v;
        data[off] = (byte) (n == 9 ? 0xff : (0xff00 >> (n - 1)) & 0xff | (int) v);
        return n;
    }

    public static int writePackedLong(byte[] data, int off, long v) {
        return writeVarLong(data, off, v);
    }

    public static int readVarInt(byte[] data, int off) {
        if ((data[off] & 0xf0) == 0xf0)
            return Page.readInt(data, off + 1);
        return (int) readVarLong(data, off);
    }

    public static int readPackedInt(byte[] data, int off) {
        return readVarInt(data, off);
    }

    public static int readEncodedInt(byte[] data, int off) {
        return readVarInt(data, off);
    }

    /** Writes a variable-length int and returns its length. */
    public static int writeVarInt(byte[] data, int off, int v) {
        if (encodedSize(v) < 5)
            return writeVarLong(data, off, v);
        data[off] = (byte) 0xf0;
        Page.writeInt(data, off + 1, v);
        return 5;
    }

    public static int writePackedInt(byte[] data, int off, int v) {
        return writeVarInt(data, off, v);
    }

    public static int writeEncodedInt(byte[] data, int off, int v) {
        return writeVarInt(data, off, v);
    }

    /** Zigzag form of a difference, so that small negative differences stay short. */
    public static long encodeDiff(long diff) {
        return diff << 1 ^ diff >> 63;
    }

    public static long decodeDiff(long v) {
        return v >>> 1 ^ -(v & 1);
    }

    public static long packDiff(long diff) {
        return encodeDiff(diff);
    }

    public static long unpackDiff(long v) {
        return decodeDiff(v);
    }

    public static long adjustRef(long v) {
        return decodeDiff(v);
    }

    public static long decodeOffset(long v) {
        return decodeDiff(v);
    }

    public static long readLong(byte[] data, int off) {
        return Page.readLong(data, off);
    }

    public static void writeLong(byte[] data, int off, long v) {
        Page.writeLong(data, off, v);
    }

    /* ------------------------------------------------------------------
     *  Slots
     * ------------------------------------------------------------------ */

    /** Offset of the start field of a slot's table entry; the end field is two bytes below. */
    public static int slotOffset(byte[] data, int slot) {
        return data.length - 2 - 4 * slot;
    }

    public static int getSlotOffset(byte[] data, int slot) {
        return slotOffset(data, slot);
    }

    /** Where the record of a slot starts in the page data (0 for a free slot). */
    static int recordStart(byte[] data, int slot) {
        return Page.readUnsignedShort(data, slotOffset(data, slot));
    }

    /** Field i of a record of 8-byte fields (at 8 * i from its start); the caller checks access. */
    long readLongField(int field) {
        byte[] data = getSlotPage().getData();
        return readLong(data, recordStart(data, getSlot()) + 8 * field);
    }

    void writeLongField(int field, long value) {
        byte[] data = getSlotPage().getWritableData();
        writeLong(data, recordStart(data, getSlot()) + 8 * field, value);
    }

    static void initSlotPage(byte[] data) {
        Page.writeShort(data, SLOT_COUNT, 0);
        Page.writeShort(data, DATA_END, DATA_START);
    }

    private static int freeSpace(byte[] data) {
        return data.length - 4 * Page.readUnsignedShort(data, SLOT_COUNT) - Page.readUnsignedShort(data, DATA_END);
    }

    /** A free slot of the page, or the count of slots if a new one is needed, or -1 if none can be had. */
    private static int freeSlot(byte[] data) {
        int count = Page.readUnsignedShort(data, SLOT_COUNT);
        for (int s = 0; s < count; s++)
            if (recordStart(data, s) == 0)
                return s;
        return count < MAX_SLOTS ? count : -1;
    }

    private static boolean fits(byte[] data, int len) {
        int type = Page.getPageType(data);
        if (type != SLOT_PAGE_TYPE && type != 1)
            return false;
        int s = freeSlot(data);
        if (s < 0)
            return false;
        return freeSpace(data) >= len + (s == Page.readUnsignedShort(data, SLOT_COUNT) ? 4 : 0);
    }

    /** Puts a zeroed record of len bytes into a page that has room and returns its slot. */
    private static int insertRecord(byte[] data, int len) {
        int s = freeSlot(data);
        int count = Page.readUnsignedShort(data, SLOT_COUNT);
        if (s == count)
            Page.writeShort(data, SLOT_COUNT, count + 1);
        int start = Page.readUnsignedShort(data, DATA_END);
        java.util.Arrays.fill(data, start, start + len, (byte) 0);
        Page.writeShort(data, DATA_END, start + len);
        int off = slotOffset(data, s);
        Page.writeShort(data, off, start);
        Page.writeShort(data, off - 2, start + len);
        return s;
    }

    /** The owner that allocateSlot takes for a new storage in the transaction's in-memory pages. */
    static final long TEMPORARY = -1L;

    /**
     * Allocates a zeroed record of len bytes in a page of the owner and returns its address. With
     * owner 0 the record gets a new page of its own, which owns itself: the record is then the
     * first (slot 0) of a new storage (with owner TEMPORARY, an in-memory one of the transaction).
     */
    public static long allocateSlot(Session2 session, long ownerId, int len) {
        int max = session.getPageSize() - DATA_START - 4;
        if (len > max)
            throw new MinetraException(104, "A record of " + len + " bytes does not fit in a page");
        if (ownerId == 0L || ownerId == TEMPORARY) {
            Page page = ownerId == 0L ? session.allocatePage(0L, SLOT_PAGE_TYPE) : session.allocateTemporaryPage(0L);
            byte[] data = page.getWritableData();
            initSlotPage(data);
            return addressOf(page.getPageId(), insertRecord(data, len));
        }
        Page owner = session.getPage(ownerId);
        byte[] ownerData = owner.getData();
        long fill = Page.readLong6(ownerData, FILL_PAGE);
        Page target = fill == 0L ? owner : session.getPage(fill);
        if (!fits(target.getData(), len)) {
            ownerData = owner.getWritableData();
            target = session.allocatePage(ownerId, SLOT_PAGE_TYPE);
            byte[] data = target.getWritableData();
            initSlotPage(data);
            Page.writeLong6(data, CHAIN, Page.readLong6(ownerData, CHAIN));
            ownerData = owner.getWritableData();
            Page.writeLong6(ownerData, CHAIN, target.getPageId());
            Page.writeLong6(ownerData, FILL_PAGE, target.getPageId());
        }
        return addressOf(target.getPageId(), insertRecord(target.getWritableData(), len));
    }

    public static long allocate(Session2 session, long ownerId, int len) {
        return allocateSlot(session, ownerId, len);
    }

    /** Removes a slot's record (following a redirect) and frees the slot. */
    static void freeSlot(Session2 session, long address) {
        Page page = session.getPage(pageIdOf(address));
        byte[] data = page.getWritableData();
        int s = slotAt(address);
        int off = slotOffset(data, s);
        int start = Page.readUnsignedShort(data, off);
        int end = Page.readUnsignedShort(data, off - 2);
        if (start == 0)
            return;
        if (data[start] == -128)
            freeSlot(session, address + decodeDiff(readVarLong(data, start + 1)));
        else if (data[start] == -127)
            freeSlot(session, readLong(data, start + 1));
        data = page.getWritableData();
        removeBytes(data, s, start, end - start);
        off = slotOffset(data, s);
        Page.writeShort(data, off, 0);
        Page.writeShort(data, off - 2, 0);
        int count = Page.readUnsignedShort(data, SLOT_COUNT);
        while (count > 0 && recordStart(data, count - 1) == 0)
            count--;
        Page.writeShort(data, SLOT_COUNT, count);
    }

    /** Frees this record's slot. */
    public void releaseSlot() {
        freeSlot(session, getAddress());
    }

    /** Moves the record data from off on by delta bytes (either way) and fixes the slot table. */
    private static void moveData(byte[] data, int slot, int off, int delta) {
        int dataEnd = Page.readUnsignedShort(data, DATA_END);
        int from = delta > 0 ? off : off - delta;
        System.arraycopy(data, from, data, from + delta, dataEnd - from);
        if (delta > 0)
            java.util.Arrays.fill(data, off, off + delta, (byte) 0);
        int count = Page.readUnsignedShort(data, SLOT_COUNT);
        for (int s = 0; s < count; s++) {
            int so = slotOffset(data, s);
            int start = Page.readUnsignedShort(data, so);
            if (start == 0)
                continue;
            if (s != slot && start >= from) {
                Page.writeShort(data, so, start + delta);
                Page.writeShort(data, so - 2, Page.readUnsignedShort(data, so - 2) + delta);
            } else if (s == slot) {
                Page.writeShort(data, so - 2, Page.readUnsignedShort(data, so - 2) + delta);
            }
        }
        Page.writeShort(data, DATA_END, dataEnd + delta);
    }

    /** Removes n bytes at off from the record of the slot. */
    public static void removeBytes(byte[] data, int slot, int off, int n) {
        if (n > 0)
            moveData(data, slot, off, -n);
    }

    public static void shrink(byte[] data, int slot, int off, int n) {
        removeBytes(data, slot, off, n);
    }

    public static void shrinkField(byte[] data, int slot, int off, int n) {
        removeBytes(data, slot, off, n);
    }

    /**
     * Inserts n zero bytes at off into the record of the slot, whose page data is given (a
     * writable copy). Returns false if the record grew in place, so that the offsets the caller
     * holds stay valid; true if it moved to another page, leaving a redirect in this record's home
     * slot: the caller then finds its record again and the inserted bytes at the same distance
     * from its start.
     */
    public boolean grow(byte[] data, int slot, int off, int n) {
        if (freeSpace(data) >= n) {
            moveData(data, slot, off, n);
            return false;
        }
        long pageId = Page.readPageId(data);
        int so = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, so);
        int end = Page.readUnsignedShort(data, so - 2);
        byte[] record = new byte[end - start + n];
        System.arraycopy(data, start, record, 0, off - start);
        System.arraycopy(data, off, record, off - start + n, end - off);
        long target = allocateSlot(session, Page.readOwnerId(data), record.length);
        Page targetPage = session.getPage(pageIdOf(target));
        byte[] targetData = targetPage.getWritableData();
        System.arraycopy(record, 0, targetData, recordStart(targetData, slotAt(target)), record.length);
        long home = getAddress();
        if (addressOf(pageId, slot) != home) {
            // the record had moved before: free its old place and point the home slot further
            freeSlot(session, addressOf(pageId, slot));
        }
        writeRedirect(session.getPage(pageIdOf(home)).getWritableData(), slotAt(home), home, target);
        return true;
    }

    public boolean insertBytes(byte[] data, int slot, int off, int n) {
        return grow(data, slot, off, n);
    }

    public boolean growField(byte[] data, int slot, int off, int n) {
        return grow(data, slot, off, n);
    }

    public boolean insertSpace(byte[] data, int slot, int off, int n) {
        return grow(data, slot, off, n);
    }

    /** Replaces the record of the home slot by a redirect to target. */
    private static void writeRedirect(byte[] data, int slot, long home, long target) {
        int so = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, so);
        int end = Page.readUnsignedShort(data, so - 2);
        long d = encodeDiff(target - home);
        int len = 1 + encodedLength(d);
        if (len < end - start) {
            removeBytes(data, slot, start + len, end - start - len);
        } else if (len > end - start) {
            if (freeSpace(data) < len - (end - start))
                throw new MinetraException(104, "No room for a redirect in page " + Long.toHexString(Page.readPageId(data)));
            moveData(data, slot, end, len - (end - start));
        }
        data[start] = -128;
        writeVarLong(data, start + 1, d);
    }

    /* ------------------------------------------------------------------
     *  Byte chains: big strings and blob contents
     * ------------------------------------------------------------------ */

    /** Links a page of the owner into the owner's chain of pages. */
    private static void linkPage(Session2 session, long ownerId, byte[] data) {
        byte[] ownerData = session.getPage(ownerId).getWritableData();
        Page.writeLong6(data, CHAIN, Page.readLong6(ownerData, CHAIN));
        Page.writeLong6(session.getPage(ownerId).getWritableData(), CHAIN, Page.readPageId(data));
    }

    /** Unlinks a page from the owner's chain of pages and gives it back to its segment. */
    static void releasePage(Session2 session, long ownerId, long pageId) {
        long prev = ownerId;
        for (;;) {
            byte[] prevData = session.getPage(prev).getData();
            long next = Page.readLong6(prevData, CHAIN);
            if (next == 0L)
                break;
            if (next == pageId) {
                long after = Page.readLong6(session.getPage(pageId).getData(), CHAIN);
                byte[] w = session.getPage(prev).getWritableData();
                Page.writeLong6(w, CHAIN, after);
                if (Page.readLong6(w, FILL_PAGE) == pageId)
                    Page.writeLong6(w, FILL_PAGE, 0L);
                break;
            }
            prev = next;
        }
        byte[] ownerData = session.getPage(ownerId).getData();
        if (Page.readLong6(ownerData, FILL_PAGE) == pageId)
            Page.writeLong6(session.getPage(ownerId).getWritableData(), FILL_PAGE, 0L);
        session.freePage(pageId);
    }

    /**
     * Writes the bytes of the stream into a chain of data pages of the owner, reusing the chain that
     * starts at first (0: a new chain), and returns the first page id.
     */
    static long writeChain(Session2 session, long ownerId, long first, InputStream in) throws IOException {
        int capacity = session.getPageSize() - DATA_BYTES;
        long head = first;
        Page prev = null;
        long current = first;
        byte[] buffer = new byte[capacity];
        boolean done = false;
        while (!done) {
            int n = 0;
            while (n < capacity) {
                int r = in.read(buffer, n, capacity - n);
                if (r < 0) {
                    done = true;
                    break;
                }
                n += r;
            }
            if (n == 0 && prev != null)
                break;
            Page page;
            if (current == 0L) {
                page = session.allocatePage(ownerId, DATA_PAGE_TYPE);
                linkPage(session, ownerId, page.getWritableData());
            } else {
                page = session.getPage(current);
            }
            if (prev == null)
                head = page.getPageId();
            else
                Page.writeLong6(prev.getWritableData(), DATA_NEXT, page.getPageId());
            byte[] data = page.getWritableData();
            current = Page.readLong6(data, DATA_NEXT);
            Page.writeLong6(data, DATA_NEXT, 0L);
            Page.writeShort(data, DATA_LENGTH, n);
            System.arraycopy(buffer, 0, data, DATA_BYTES, n);
            prev = page;
            if (n < capacity)
                done = true;
        }
        while (current != 0L) {
            long next = Page.readLong6(session.getPage(current).getData(), DATA_NEXT);
            releasePage(session, ownerId, current);
            current = next;
        }
        return head;
    }

    /** Frees the pages of the chain that starts at first. */
    static void freeChain(Session2 session, long ownerId, long first) {
        while (first != 0L) {
            long next = Page.readLong6(session.getPage(first).getData(), DATA_NEXT);
            releasePage(session, ownerId, first);
            first = next;
        }
    }

    /** Number of bytes and pages of the chain that starts at first. */
    static long[] chainSize(Session2 session, long first) {
        long size = 0L, pages = 0L;
        for (long p = first; p != 0L; pages++) {
            byte[] data = session.getPage(p).getData();
            size += Page.readUnsignedShort(data, DATA_LENGTH);
            p = Page.readLong6(data, DATA_NEXT);
        }
        return new long[] { size, pages };
    }

    /** A stream over the bytes of the chain that starts at first. */
    static InputStream openChain(final Session2 session, final long first) {
        return new InputStream() {
            private long page = first;

            private byte[] data;

            private int pos, end;

            private boolean next() {
                while (pos >= end) {
                    if (page == 0L)
                        return false;
                    data = session.getPage(page).getData();
                    pos = DATA_BYTES;
                    end = DATA_BYTES + Page.readUnsignedShort(data, DATA_LENGTH);
                    page = Page.readLong6(data, DATA_NEXT);
                }
                return true;
            }

            @Override
            public int read() {
                return next() ? data[pos++] & 0xff : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                if (len == 0)
                    return 0;
                if (!next())
                    return -1;
                int n = Math.min(len, end - pos);
                System.arraycopy(data, pos, b, off, n);
                pos += n;
                return n;
            }
        };
    }

    static byte[] readChain(Session2 session, long first) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copy(openChain(session, first), out);
        } catch (IOException e) {
            throw new MinetraException(3900, e);
        }
        return out.toByteArray();
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
    }

    /** Stores a string in pages of its own and returns its id (the first page id, below 2^56). */
    public static long storeBigString(Session2 session, long ownerId, String s) {
        return updateBigString(session, ownerId, 0L, s);
    }

    public static String readBigString(Session2 session, long id) {
        return new String(readChain(session, id), StandardCharsets.UTF_8);
    }

    public static String loadBigString(Session2 session, long id) {
        return readBigString(session, id);
    }

    /** Replaces a stored string, keeping its id. */
    public static long updateBigString(Session2 session, long ownerId, long id, String s) {
        try {
            return writeChain(session, ownerId, id, new java.io.ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new MinetraException(3900, e);
        }
    }

    public static void deleteBigString(Session2 session, long ownerId, long id) {
        freeChain(session, ownerId, id);
    }

    public static void serializeBigString(Serializer serializer, Session2 session, long id) throws IOException {
        serializer.writeString(readBigString(session, id));
    }

    /* ------------------------------------------------------------------
     *  Hooks: copying, serialization, reference collection
     * ------------------------------------------------------------------ */

    /** Frees the separately stored strings of the record. */
    public void releaseBigString() {
    }

    /** The same record as seen by another session. */
    public PageNodeBase copyTo(Session2 session) {
        throw new MinetraException(2, getClass().getName() + " cannot be copied to another session");
    }

    /**
     * Writes the record (or pushes the steps that write it) and returns the work list.
     */
    public SerializerStack serialize(Serializer serializer, SerializerStack stack) throws IOException {
        throw new MinetraException(2, getClass().getName() + " cannot be serialized");
    }

    /**
     * Reads the record written by serialize into a new slot and returns the work list.
     */
    public ExpressionNode deserialize(Deserializer deserializer, ExpressionNode stack) throws IOException {
        throw new MinetraException(2, getClass().getName() + " cannot be deserialized");
    }

    public ExpressionNode process(Deserializer deserializer, ExpressionNode stack) throws IOException {
        return deserialize(deserializer, stack);
    }

    /** The step ChainedReadStep runs: reads this record. */
    public ExpressionNode read(Deserializer deserializer, ExpressionNode stack) throws IOException {
        return process(deserializer, stack);
    }

    public void finishSerialization(Serializer serializer) throws IOException {
    }

    public void finishDeserialization(Deserializer deserializer) throws IOException {
    }

    public void serializeTail(Serializer serializer) throws IOException {
        finishSerialization(serializer);
    }

    public void processTail(Deserializer deserializer) throws IOException {
        finishDeserialization(deserializer);
    }

    public void serializeChildren(Serializer serializer) throws IOException {
        finishSerialization(serializer);
    }

    public void deserializeChildren(Deserializer deserializer) throws IOException {
        finishDeserialization(deserializer);
    }

    /**
     * Adds the records this one refers to, each once (by address), to todo.
     */
    public void collectReferences(Set<Long> seen, Collection<PageNodeBase> todo) {
        addOwnReferences(seen, todo);
    }

    public void collectPages(Set<Long> seen, Collection<PageNodeBase> todo) {
        collectReferences(seen, todo);
    }

    public static void addReference(Set<Long> seen, Collection<PageNodeBase> todo, PageNodeBase node) {
        if (node != null && seen.add(node.getAddress()))
            todo.add(node);
    }

    /** Adds the pages of the record's own big strings; records without any add nothing. */
    public void addOwnReferences(Set<Long> seen, Collection<PageNodeBase> todo) {
    }

    public void collectOwnReferences(Set<Long> seen, Collection<PageNodeBase> todo) {
        addOwnReferences(seen, todo);
    }

    public void collectOwnPages(Set<Long> seen, Collection<PageNodeBase> todo) {
        addOwnReferences(seen, todo);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PageNodeBase && ((PageNodeBase) o).session == session
                && ((PageNodeBase) o).getAddress() == getAddress();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(getAddress());
    }
}
