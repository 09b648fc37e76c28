package xDB.core;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.error.MinetraException;

/**
 * The header of a stored index: a page of its own, which owns the index's other pages, in the
 * storage of the library child the index belongs to. Its id is the page id.
 * <p>
 * A key as the trees compare it is a 2-byte length, the bytes of KeyEncoder.encode, and then any
 * suffix (the posting of an entry). compareKeys orders keys by the key bytes, unsigned, and entries
 * of the same key by their suffixes; a suffix that the other starts with (none at all, for a key)
 * compares equal, so a key matches every entry of that key. The result tells more than the order:
 * -1 when the first key is a proper prefix of the second's key bytes, 1 the other way round, and
 * -2 or 2 when they differ in a byte.
 */
public abstract class IntCodec extends PageNodeBase implements MinetraAuthorityIf {

    public IntCodec(Page page, int slot) {
        super(page, slot);
    }

    /** The header page id, which owns the index's pages. */
    public long getId() {
        return getPageId();
    }

    public Session2 getIndexSession() {
        return getSession();
    }

    /** The number of distinct keys, -1 if not known. */
    public abstract long getNumberOfKeys();

    /** The size of the posting entries (IndexStore.VALUE...). */
    public abstract int getValueType();

    public abstract void releaseResources();

    public long nodeLockId() {
        return getId();
    }

    /** Readable when the library child that owns the index is. */
    @Override
    public boolean isReadable() {
        long owner = Page.readOwnerId(getSlotPage().getData());
        return ((ContextNode) Context.contextOf(getSession().getPage(owner), 0)).isReadable();
    }

    /* ------------------------------------------------------------------
     *  Keys
     * ------------------------------------------------------------------ */

    /** The compared form of a key: encoded unless it is already (a byte[] from KeyEncoder.encode). */
    public byte[] toKeyBytes(Object key) {
        return keyBytes(key);
    }

    static byte[] keyBytes(Object key) {
        if (key == null)
            return null;
        byte[] encoded = key instanceof byte[] ? (byte[]) key : KeyEncoder.encode(key);
        byte[] bytes = new byte[2 + encoded.length];
        Page.writeShort(bytes, 0, encoded.length);
        System.arraycopy(encoded, 0, bytes, 2, encoded.length);
        return bytes;
    }

    /** The key of a compared key or entry, decoded. */
    public static Object keyOf(byte[] data, int off) {
        int n = Page.readUnsignedShort(data, off);
        byte[] encoded = new byte[n];
        System.arraycopy(data, off + 2, encoded, 0, n);
        return KeyEncoder.decode(encoded);
    }

    public String describeKey(byte[] key, int off, int len) {
        return String.valueOf(keyOf(key, off));
    }

    public static int compareKeys(byte[] key, byte[] data, int off, int len) {
        return compareEntries(key, 0, key.length, data, off, len);
    }

    static int compareEntries(byte[] a, int aoff, int alen, byte[] b, int boff, int blen) {
        int n1 = Page.readUnsignedShort(a, aoff);
        int n2 = Page.readUnsignedShort(b, boff);
        int cmp = compareBytes(a, aoff + 2, n1, b, boff + 2, n2);
        if (cmp != 0)
            return cmp;
        if (n1 != n2)
            return n1 < n2 ? -1 : 1;
        int s1 = alen - 2 - n1;
        int s2 = blen - 2 - n2;
        return compareBytes(a, aoff + 2 + n1, s1, b, boff + 2 + n2, s2);
    }

    /** -2, 0 or 2 as the bytes differ in the common length; 0 if one range starts the other. */
    private static int compareBytes(byte[] a, int aoff, int alen, byte[] b, int boff, int blen) {
        for (int i = 0, n = Math.min(alen, blen); i < n; i++) {
            int x = a[aoff + i] & 0xff, y = b[boff + i] & 0xff;
            if (x != y)
                return x < y ? -2 : 2;
        }
        return 0;
    }

    /** Whether an entry (or key) has the key bytes of key. */
    static boolean sameKey(byte[] key, byte[] data, int off) {
        int n = Page.readUnsignedShort(key, 0);
        if (n != Page.readUnsignedShort(data, off))
            return false;
        return compareBytes(key, 2, n, data, off + 2, n) == 0;
    }

    /* ------------------------------------------------------------------
     *  Text lengths
     * ------------------------------------------------------------------ */

    /**
     * A text length in one byte: exact below 128; above, eight steps per power of two, up to
     * about 8 million.
     */
    public static int encodeLength(int length) {
        if (length < 128)
            return Math.max(length, 0);
        int e = 31 - Integer.numberOfLeadingZeros(length) - 7;
        if (e > 15)
            return 255;
        return 128 | e << 3 | ((length >> (e + 4)) - 8);
    }

    public static int decodeLength(int code) {
        if (code < 128)
            return code;
        int e = (code >> 3) & 15;
        return (8 + (code & 7)) << (e + 4);
    }

    /** Rejects a key too long for the trees: an entry must leave room for three more in a page. */
    static void checkKeyLength(Session2 session, int length) {
        if (length > session.getPageSize() / 4 - 64)
            throw new MinetraException(100, "Index key of " + length + " bytes is too long");
    }
}
