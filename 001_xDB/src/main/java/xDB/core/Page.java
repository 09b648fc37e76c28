package xDB.core;

import com.minetra.error.MinetraException;

import java.util.Collection;

/**
 * Per-session handle on one page id. The state constants are compared by order (DEAD 0 < EMPTY 1 <
 * LOADED 2 < LOADED_RW 3), so "state < STATE_LOADED" means no writable copy is held. Renumbering
 * them breaks makeWritable, flushImpl, flushIfDirty and evict.
 */
public final class Page {
    /* cache statuses */
    /** No writable copy of the page is attached */
    private final static byte STATE_EMPTY = 1;

    /** Page has been loaded for modification */
    private final static byte STATE_LOADED = 2;

    /** Page has been attached to an existing cached copy */
    private final static byte STATE_LOADED_RW = 3;

    /** Page is explicitly invalidated, and the caller should not use it */
    private final static byte STATE_DEAD = 0;

    /** Implementation */
    private PageImage impl;
    
    private final Session2 session;

    /** Linked list of pages */
    private Page prevPage, nextPage;
    
    /** The page number */
    private final long pageId;
    
    /** The state of the cached page */
    private byte state;

    /**
     * Level of owner lock acquired through this page (0 = none, 1 = read, 2 = write).
     */
    private byte accessLevel;

    /**
     * Starts EMPTY with no impl; the first getData or makeWritable fetches the page.
     */
    public Page(Session2 session, long pageId ) {
        this.session = session;
        this.pageId = pageId;
        this.state = STATE_EMPTY;
    }
    
    /**
     * Takes over an existing writable copy of the same session. LOADED_RW makes flushImpl report
     * the page as unmodified.
     */
    public void attach(PageImage cachedPage) {
        assert cachedPage.isWritable();
        assert cachedPage.getSession() == session;
        state = STATE_LOADED_RW;
        impl = cachedPage;
    }
    
    @Override
    public String toString() {
        return super.toString() + " pageid = 0x" +
                Long.toHexString(pageId) + " state = " + state + " pageImpl = " + impl + " session = " + session;
    }
    
    private BufferPool getStorage() {
        return session.getBufferPool();
    }
    
    /**
     * Reads the page id from the given page contents.
     * 
     * @param data The page contents.
     * @return The page id.
     */
    public static long readPageId(byte[] data) {
        return PageImage.readPageId(data);
    }

    /**
     * Returns the pageId.
     * 
     * @return the pageId
     */
    public long getPageId() {
        return pageId;
    }
    
    /**
     * Returns the page data, ensures that it is valid.
     * 
     * @param lockMode The lock mode to load the page with.
     * @return Page data.
     */
    private PageImage loadImpl(int lockMode) {
        /*
         * Check if the session is open and in a transaction.
         */
        session.checkOpen();
        
        session.checkTransaction();

        // invalidate always clears impl, so every later read of a dead page reaches this check and
        // fails with 111.
        if (state == STATE_DEAD)
            throw new MinetraException(111, getClass().getName() + "(" + pageId + ")");

        // Callers only get here with impl null, which after detach or a fresh constructor means
        // EMPTY.
        assert state == STATE_EMPTY;
        session.checkPageAccess();
        PageImage cachedPage = session.fetchPage(pageId, lockMode);
        impl = cachedPage;
        // Registering lets the cached page call detach on this handle when it is dropped.
        cachedPage.register(this);
        return cachedPage;
    }
    
    /**
     * Returns the page data, ensures that it is valid.
     * 
     * @param lockMode The lock mode to load the page with.
     * @return Page data.
     */
    public byte[] getData(int lockMode) {
        // Any attached copy is returned as is, whatever its state; lockMode only matters for the
        // first load.
        PageImage cachedPage = impl;
        if (cachedPage == null)
            cachedPage = loadImpl(lockMode);
        return cachedPage.getBytes();
    }
    
    /**
     * Returns the page data, ensures that it is valid.
     * Convenience method for getData(0).
     * 
     * @return Page data.
     */
    public byte[] getData() {
        return getData(0);
    }
    
    /**
     * Ensures that the page is loaded and cached, and ready for modifications.
     *
     * @param updateLastModifiedTime Whether the last modified time of the owner page is updated.
     * @return Page data, ready for modification.
     */
    public byte[] makeWritable(boolean updateLastModifiedTime) {
        /*
         * Check if the session is open and in a transaction.
         */
        session.checkOpen();
        
        session.checkTransaction();

        // Only EMPTY or DEAD handles do the work below. A handle already holding a writable copy
        // returns its bytes at once.
        PageImage cachedPage = impl;
        
        // Attach to the cache
        if (state < STATE_LOADED) {
            // A DEAD handle never keeps an impl, so a null impl is where the dead check belongs.
            if (cachedPage == null) {
                if (state == STATE_DEAD)
                    throw new MinetraException(111, getClass().getName() + "(" + pageId + ")");

                cachedPage = session.fetchPage(pageId, 1);
            } else {
                // A read copy is attached. It is unregistered so it no longer calls back here,
                // then replaced by the writable copy below.
                cachedPage.unregister(this);
                impl = null;
            }

            byte[] data = cachedPage.getBytes();
            int pagetype = getPageType(data);
            long ownerId = readOwnerId(data); 
            // Pages of type 1 skip the update check and the owner lock. All other types lock the
            // owner page with mode 1 before any copy is made.
            if (pagetype != 1) {
                session.checkUpdateAllowed();
                session.lockPage(ownerId, 1);
            }
            
            // A foreign owner is made writable first, with false, so the owner does not update its
            // own owner in turn.
            if(updateLastModifiedTime) { /* The owner page's lastModifiedTime is updated as well */
                if(ownerId != pageId) {
                    Page page = session.getPage(ownerId);
                    byte[] dataPageOwner = page.makeWritable(false);
                    PageNodeBase.updateLastModified(dataPageOwner);
                }
            }
            // Make a writable copy.
            session.checkPageAccess();
            // From here on the handle holds the writable copy, unlinked from any page list.
            cachedPage = getStorage().createWritableCopy(pageId, cachedPage, this);
            impl = cachedPage;
            prevPage = nextPage = null;
            state = STATE_LOADED;
            
            // A self-owned page is stamped only after its writable copy exists, so the time lands
            // in the copy and not in the shared page.
            if(updateLastModifiedTime) {
                if(ownerId == pageId) {
                    byte[] ownData = cachedPage.getBytes();
                    PageNodeBase.updateLastModified(ownData);
                }
            }
        }
        
        // Return the contents
        return cachedPage.getBytes();
    }

    /**
     * Ensures that the page is loaded and cached, and ready for modifications,
     * updating the last modified time.
     *
     * @return Page data, ready for modification.
     */
    public byte[] getWritableData() {
        return makeWritable(true);
    }
    
    public Session2 getSession() {
        return session;
    }
    
    /**
     * The owner id takes seven bytes, offsets 19 to 25, so the page type byte at 26 follows it
     * directly.
     */
    public static long readOwnerId(byte[] data) {
        return readLong6(data, 19);
    }
    
    public long getOwnerId() {
        return readOwnerId(getData());
    }
    
    public long getOwnerIdLocked(int lockMode) {
        return readOwnerId(getData(lockMode));
    }
    
    public static void setOwnerId(byte[] data, long ownerId) {
        writeLong6(data, 19, ownerId);
    }
    
    /**
     * Goes through getWritableData, so the last-modified time is updated as well.
     */
    public void updateOwnerId(long ownerId) {
        setOwnerId(getWritableData(), ownerId);
    }
    
    public static int getPageType(byte[] data) {
        return readUnsignedByte(data, 26);
    }
    
    public int getPageType() {
        return getPageType(getData());
    }
    
    public static void setPageType(byte[] data, int pagetype) {
        writeByte(data, 26, pagetype);        
    }
    
    public void updatePageType(int pagetype) {
        setPageType(getWritableData(), pagetype);
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    //                 Linked list support
    ////////////////////////////////////////////////////////////////////////////////

    public Page getPrevPage() {
        return prevPage;
    }

    public void setPrevPage(Page page) {
        prevPage = page;
    }

    public Page getNextPage() {
        return nextPage;
    }
    
    public void setNextPage(Page page) {
        nextPage = page;
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    //                 Supporting 'release' API
    ////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Detaches the given cached page from this page.
     */
    public void detach(PageImage cachedPage) {
        // Called back by the cached page. The handle returns to EMPTY and drops its list links.
        assert impl == cachedPage : toString() + " " + cachedPage;
        impl = null;
        prevPage = nextPage = null;
        state = STATE_EMPTY;
    }

    /**
     * Hands the cached page back to the session, telling whether it was modified.
     */
    public void flushImpl() {
        // LOADED means makeWritable made a copy, so it counts as modified. LOADED_RW was attached
        // and counts as unmodified. impl is left in place here.
        assert state >= STATE_LOADED;
        boolean wasModified = (state == STATE_LOADED);
        session.flushPage(impl, wasModified);
        state = STATE_EMPTY;
    }

    /**
     * Flushes the page if it has been loaded for modification or attached.
     */
    public void flushIfDirty() {
        // EMPTY and DEAD handles hold no writable copy, so there is nothing to flush.
        if (state < STATE_LOADED)
            return;
        flushImpl();
    }

    /**
     * Discards the cached page in the buffer pool and invalidates this page.
     */
    public void evict() {
        // Only a held copy is discarded. The handle then becomes DEAD, and later reads fail with
        // 111.
        if (state < STATE_LOADED)
            return;
        
        getStorage().discard(session, impl);
        
        invalidate();
    }
    
    private void detachImpl() {
        PageImage cachedPage = impl;
        if (cachedPage != null) {
            cachedPage.unregister(this);
            impl = null;
        }
    }
    
    /**
     * Detaches the cached page from this instance.
     * The instance shall not be used afterwards.
     */
    public void invalidate() {
        // Unregister first so the cached page cannot call detach and reset the state after it is
        // set to DEAD.
        detachImpl();
        state = STATE_DEAD;
    }
    
    /**
     * Releases this page; same as {@link #evict()}.
     */
    public void release() {
        evict();
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    //                 Supporting 'reload' API
    ////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Refreshes the buffered page data.
     */
    public byte[] loadData(Session s) {
        PageImage cachedPage = impl;
        if (cachedPage != null) {
            // The copy is kept only if its version is strictly below the snapshot. Version 5 with
            // snapshot 6 is reused; version 6 is reloaded.
            if (cachedPage.getVersion() < s.getSnapshotVersion()) // Check if the data are still good enough
                return cachedPage.getBytes();
            detachImpl();
        }
        cachedPage = s.loadCachedPage(pageId);
        impl = cachedPage;
        cachedPage.register(this);
        return cachedPage.getBytes();
    }
    
    /**
     * Forces loading the page data.
     */
    public byte[] reloadData(Session s) {
        // Dropping impl first makes loadData always fetch a fresh copy.
        detachImpl();
        return loadData(s);
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    //                 Supporting 'segment' API
    ////////////////////////////////////////////////////////////////////////////////
    
    public Segment getPageAccessor() {
        // Temporary page ids get a new RamSegment on every call.
        if (Session2.isTemporaryPageId(pageId))
            return new RamSegment(session.getTemporaryStorage(), session);
        else
            return session.getSegment(pageId);
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    //                 Locked access methods
    ////////////////////////////////////////////////////////////////////////////////

    private void acquireOwnerLock() {
        // Follows the owner chain until it reaches a self-owned page, which must grant its read
        // lock at once. A refusal throws 102 rather than waiting.
        long ownerId = getOwnerId();
        if (ownerId == pageId) {
            if (!PageNodeBase.tryReadLock(this))
                throw new MinetraException(102);
        } else {
            Page owner = session.getPage(ownerId);
            owner.ensureOwnerLock();
        }
        // Set only after the lock is held, so a failed attempt leaves accessLevel unchanged.
        accessLevel = 1;
    }

    /**
     * Ensures that the owner of this page holds a read lock, acquiring it if needed.
     */
    public void ensureOwnerLock() {
        // Level 1 or 2 already satisfies a read.
        if (accessLevel == 0) {
            acquireOwnerLock();
        }
    }

    private void acquireOwnerWriteLock() {
        long ownerId = getOwnerId();
        if (ownerId == pageId) {
            if (!PageNodeBase.tryWriteLock(this))
                throw new MinetraException(102);
        } else {
            Page owner = session.getPage(ownerId);
            owner.ensureOwnerWriteLock();
        }
        accessLevel = 2;
    }

    /**
     * Ensures that the owner of this page holds a write lock, acquiring it if needed.
     */
    public void ensureOwnerWriteLock() {
        // A holder at level 1 goes through the full acquisition again to reach 2.
        if (accessLevel != 2) {
            acquireOwnerWriteLock();
        }
    }


    ////////////////////////////////////////////////////////////////////////////////
    //                SUPPORTED ACCESS METHODS
    ////////////////////////////////////////////////////////////////////////////////
    
    // byte
    
    public static void writeByte(byte[] data, int offset, int value) {
        data[offset] = (byte)value;
    }
    
    public static int readUnsignedByte(byte[] data, int offset) {
        return (int)data[offset] & 0xFF;
    }

    // short
    
    public static void writeShort(byte[] data, int offset, int value) {
        data[offset] = (byte)(value >>> 8);
        data[offset + 1] = (byte)value;
    }
    
    public static int readUnsignedShort(byte[] data, int offset) {
        return ((data[offset] & 0xFF)<<8)|(data[offset+1] & 0xFF);
    }

    public static int readShort(byte[] data, int offset) {
        return (short)readUnsignedShort(data, offset);
    }

    // int
    
    public static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte)(value >>> 24);
        data[offset + 1] = (byte)(value >>> 16);
        data[offset + 2] = (byte)(value >>> 8);
        data[offset + 3] = (byte)value;
    }

    public static int readInt(byte[] data, int offset) {
        return     data[offset] << 24
                | (data[offset + 1] & 0xFF) << 16
                | (data[offset + 2] & 0xFF) << 8
                | (data[offset + 3] & 0xFF);
    }
    
    // long
    
    public static void writeLong6(byte[] data, int offset, long value) {
        data[offset] = (byte)(value >>> 48);
        data[offset + 1] = (byte)(value >>> 40);
        data[offset + 2] = (byte)(value >>> 32);
        data[offset + 3] = (byte)(value >>> 24);
        data[offset + 4] = (byte)(value >>> 16);
        data[offset + 5] = (byte)(value >>> 8);
        data[offset + 6] = (byte)value;
    }

    /**
     * @param offset Pointer to the data.
     * @return 6-byte number, extended with upper two bytes.
     */
    public static long readLong6(byte[] data, int offset) {
        // Only the first byte is sign-extended, so bit 55 fills bits 56 to 63. Values from -2^55
        // to 2^55-1 round-trip through writeLong6.
        return        ((long)data[offset]) << 48
                | (((long)data[offset + 1]) & 0xFF) << 40
                | (((long)data[offset + 2]) & 0xFF) << 32
                | (((long)data[offset + 3]) & 0xFF) << 24
                | (((long)data[offset + 4]) & 0xFF) << 16
                | (((long)data[offset + 5]) & 0xFF) << 8
                | (((long)data[offset + 6]) & 0xFF);
    }
    
    public static long readId(byte[] data, int offset) {
        return readLong6(data, offset);
    }

    public static void writeId(byte[] data, int offset, long value) {
        writeLong6(data, offset, value);
    }

    public static void writeLong(byte[] data, int offset, long value) {
        data[offset] = (byte)(value >>> 56);
        data[offset + 1] = (byte)(value >>> 48);
        data[offset + 2] = (byte)(value >>> 40);
        data[offset + 3] = (byte)(value >>> 32);
        data[offset + 4] = (byte)(value >>> 24);
        data[offset + 5] = (byte)(value >>> 16);
        data[offset + 6] = (byte)(value >>> 8);
        data[offset + 7] = (byte)value;
    }

    /**
     * @param offset Pointer to the data.
     * @return 8-byte number.
     */
    public static long readLong(byte[] data, int offset) {
        return         ((long)data[offset]) << 56
                | (((long)data[offset + 1]) & 0xFF) << 48
                | (((long)data[offset + 2]) & 0xFF) << 40
                | (((long)data[offset + 3]) & 0xFF) << 32
                | (((long)data[offset + 4]) & 0xFF) << 24
                | (((long)data[offset + 5]) & 0xFF) << 16
                | (((long)data[offset + 6]) & 0xFF) << 8
                | (((long)data[offset + 7]) & 0xFF);
    }
    
    // strings
    
    /**
     * Reads a Unicode string from binary data. Each character is encoded
     * in the following way:
     * - characters below 0x7F use a single byte holding the character value plus 1.
     * - characters up to 0x3FFF use two bytes, the first in the range 0x80-0xBF.
     * - other characters use a leading byte of 0xC0 or above, followed by two bytes.
     * - 0xFF terminates the string.
     *  
     * @param data         Byte array containing the data.
     * @param offset       Pointer to the data.
     * @param end          (pointer to the byte <b>after</b> the end of string field.)
     */
    public static String readString(byte[] data, int offset, int end) {
        // Every character takes at least one byte, so end - offset chars always suffice.
        char[] buf = new char[end - offset];
        int i = offset;
        int k = 0;
        while (i < end) {
            int b1 = data[i++] & 0xFF;
            char c;
            // Example: 'A' (0x41) is stored as 0x42, char 0x0123 as 0x81 0x23, and char 0x4000 as
            // 0xC0 0x40 0x00.
            if (b1 >= 0x80) {
                if (b1 == 0xFF) // Terminator
                    break;
                int b2 = data[i++] & 0xFF;

                if (b1 < 0xC0) { // 2 byte symbols
                    c = (char)(((b1 & 0x3F) << 8) | b2);
                } else {
                    int b3 = data[i++] & 0xFF;

                    c = (char)((b2 << 8) | b3);
                }
            } else {
                // The +1 shift keeps a zero lead byte free, which readStringsInto uses as its
                // terminator.
                c = (char)(b1 - 1);
            }
            buf[k++] = c;
        }
        return new String(buf, 0, k);
    }

    /**
     * Reads a zero-terminated string, adds it to the collection and returns the offset after it.
     */
    public static int readStringsInto(byte[] data, int offset, Collection<? super String> collection) {
        StringBuilder buf = new StringBuilder();
        while(true) {
            // Signed byte: positive values are single-byte chars, 0 ends the string, and negative
            // values are multi-byte leads. -64 is 0xC0, so below -64 means a lead from 0x80 to
            // 0xBF.
            int b1 = data[offset++];
            char c;
            if (b1 > 0x00) {
                c = (char)(b1 - 1);
            } else if (b1 == 0x00) { // terminator
                collection.add(buf.toString());
                return offset;
            } else {
                int b2 = data[offset++] & 0xFF;

                if (b1 < -64) { // 2 byte symbols
                    c = (char)(((b1 & 0x3F) << 8) | b2);
                } else {
                    int b3 = data[offset++] & 0xFF;

                    c = (char)((b2 << 8) | b3);
                }
            }
            buf.append(c);
        }
    }

    /**
     * Get the encoded length of a string, in bytes.
     *
     * @param astring The string
     */
    public static int utf8Length(final String astring) {
        if(astring == null)
            return 0;

        int byteCount = 0;
        int s_length = astring.length();
        for (int i = 0; i < s_length; i++) {
            int c = astring.charAt(i);
            if (c < 0x007F) { // single byte characters
                byteCount++;
            }
            else if (c < 0x4000) { // rest of 0x007F -- 0x3FFF, 2 byte characters
                byteCount += 2;
            }
            else { // rest of 0x4000 - 0xFFFF, 3 byte characters
                byteCount += 3;
            }
        }
        return byteCount;
    }

    /**
     * The caller sizes data, e.g. with utf8Length. Returns the offset after the last byte written.
     */
    public static int writeString(byte[] data, int offset, final String astring) {
        if(astring == null)
            return offset;
        int s_length = astring.length();
        for (int i = 0; i < s_length; i++) {
            int c = astring.charAt(i);
            // 0x7F itself takes two bytes (0x80 0x7F), since a single byte 0x80 would read as a
            // multi-byte lead.
            if (c < 0x007F) { // single byte characters
                data[offset++] = (byte)(c + 1);
            } else if (c < 0x4000) { // rest of 0x007F -- 0x3FFF, 2 byte characters
                data[offset++] = (byte)((c >>> 8) | 0x80);
                data[offset++] = (byte)c;
            } else { // rest of 0x4000 - 0xFFFF, 3 byte characters
                data[offset++] = (byte)0xC0;
                data[offset++] = (byte)(c >>> 8);
                data[offset++] = (byte)c;
            }
        }
        return offset;
    }

    /**
     * Compute total space needed to save a list of strings, packed into a binary form
     * (strings joined using "0xFF" separator char).
     *
     * @param strs Strings to compute total encoded length for.
     * @return total space for all strings in encoded binary form,
     */
    public static int stringsEncodedLength(String[] strs) {
        // Example: {"ab", "c"} gives 1 separator + 2 + 1 = 4 bytes. A null entry adds no bytes but
        // still has its separator.
        int total = strs.length - 1; // separators 0xFF. An empty array results in -1.
        for (String s : strs)
            total += utf8Length(s);
        return total;
    }

    /**
     * Writes a 0xFF separator before every string except the first, and no terminator.
     */
    public static void writeStrings(byte[] data, int offset, String[] strs) {
        boolean first = true;
        for (String s : strs) {
            if (first)
                first = false;
            else
                data[offset++] = (byte)0xFF;
            offset = writeString(data, offset, s);
        }
    }

    /**
     * Skips the strings before the given index in a binary strings array
     * (strings separated by 0xFF) and reads the string at that index.
     *
     * @param data    Byte array with encoded strings.
     * @param start   Pointer (index) to the first encoded string.
     * @param end     Pointer (index) after the last string.
     * @param index   0-based index of the string to read.
     * @return the string found, or null if the data ends before the index is reached.
     */
    public static String readStringAt(byte[] data, int start, int end, int index) {
        int i = 0;
        while (i < index) {
            while (true) {
                if (start >= end)
                    return null;
                byte b1 = data[start++];
                // Trailing bytes of multi-byte chars are skipped, not tested, so a trailing 0xFF
                // is never taken for a separator.
                if (b1 < 0) {
                    if (b1 == -1) { // 0xFF, separator byte.
                        i++;
                        break;
                    }
                    if (b1 < -64) { // 2 byte symbol
                        start++;
                        continue;
                    }
                    start += 2; // 3 byte symbol
                }
            }
        }
        // readString stops at the next 0xFF, so only the string at index is returned. Example:
        // index 2 skips two separators.
        return readString(data, start, end);
    }
}
