/*
 * Reads the binary form of page nodes from an input stream and rebuilds them into a given segment
 * owner. The constructor and close each read a magic integer, so the stream must carry it at both
 * ends. Integers, longs and strings use variable-length encodings in which the first byte tells
 * how many bytes follow. Callers that drive deserialize share state kept here: library and owner
 * stacks that they push and pop around nested content, a per-stream cache of namebases keyed by a
 * long, the current namebase, a blob serializer and a version number.
 */
package xDB.core;

import com.minetra.core.interfaces.MinetraDeserializeOptionsIf;
import com.minetra.error.MinetraException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public final class Deserializer {

    // top-level stream and database:
    private final DataInputStream input;
    private final SegmentOwner database;
    private final MinetraDeserializeOptionsIf options;

    // library stack:
    private final Stack<LibraryNode> libraryStack = new Stack<LibraryNode>();

    // namebase cache:
    private final HashMap<Long, NameBase> namebaseCache = new HashMap<Long, NameBase>();
    /**
     * Starts null and changes only through readNamebase and setCurrentNamebase.
     */
    private NameBase currentNamebase;

    // stack of node owners:
    private final Stack<PageNodeBase> ownerStack = new Stack<PageNodeBase>();

    // virtual space serializer:
    private BlobSerializer vspace;

    // version of serialization:
    private int version;

    public Deserializer(final InputStream in,
            final SegmentOwner database,
            final MinetraDeserializeOptionsIf options)
            throws IOException {
        this.input = new DataInputStream(in);
        this.database = database;
        this.options = options;

        // The stream must open with the magic value, or construction fails with
        // MinetraException(200) before any node is read.
        checkMagic();
    }

    public SegmentOwner getDatabase() {
        return database;
    }

    public Segment getNodeById(final String id) {
        return getDatabase().getSegment(id, true);
    }

    public Session2 getCatalog() {
        return database.getCatalog();
    }

    public void pushLibrary(final LibraryNode lib) {
        libraryStack.push(lib);
    }

    public void popLibrary() {
        libraryStack.pop();
    }

    public LibraryNode peekLibrary() {
        return libraryStack.peek();
    }

    /**
     * Only the bytes 0 and 1 are valid, and any other byte throws the same error code as a bad
     * magic value.
     */
    public boolean readBoolean() throws IOException {
        final byte b = input.readByte();
        switch (b) {
            case 0:
                return false;
            case 1:
                return true;
            default:
                throw new MinetraException(200);
        }
    }

    public byte readByte() throws IOException {
        return input.readByte();
    }

    /**
     * The lead byte sets the length. 0nnnnnnn is a 7-bit value, 10nnnnnn gives 6 bits plus one
     * byte, 110nnnnn 5 bits plus two, and 1110nnnn 4 bits plus three. Any lead of 0xF0 or above is
     * otherwise ignored, and the next four bytes give all 32 bits. Example: 0x81 0x02 is (0x01 <<
     * 8) | 0x02 = 258.
     */
    public int readInt() throws IOException {
        final int b1 = input.readByte();
        if (b1 >= 0)
            return b1;

        final int b2 = input.readUnsignedByte();
        // (byte) 0xC0 is -64, and b1 is already negative here, so b1 < -64 means the lead's second
        // bit is 0.
        if (b1 < (byte) 0xC0) // 10nnnnnn
            return (b1 & 0x3f) << 8 | b2;

        final int b3 = input.readUnsignedByte();
        if (b1 < (byte) 0xE0) // 110nnnnn
            return (b1 & 0x1f) << 16 | b2 << 8 | b3;

        final int b4 = input.readUnsignedByte();
        if (b1 < (byte) 0xF0) { // 1110nnnn
            return (b1 & 0x0f) << 24 | b2 << 16 | b3 << 8 | b4;
        }

        // Only this form can yield a negative int or a value of 2^28 or more, since the four-byte
        // form tops out at 0x0FFFFFFF.
        final int b5 = input.readUnsignedByte();
        return b2 << 24 | b3 << 16 | b4 << 8 | b5;
    }

    /**
     * This extends the readInt prefix scheme to nine forms. Each extra leading 1 bit adds a byte
     * and takes one payload bit from the lead. 11111110 carries 56 bits in seven following bytes,
     * and 11111111 carries a full 64 bits in eight.
     */
    public long readLong() throws IOException {
        final int b1 = input.readByte();
        if (b1 >= 0) // 0nnnnnnn
            return b1;

        final int b2 = input.readUnsignedByte();
        if (b1 < (byte) 0xC0) // 10nnnnnn
            return (b1 & 0x3F) << 8 | b2;

        final int b3 = input.readUnsignedByte();
        if (b1 < (byte) 0xE0) // 110nnnnn
            return (b1 & 0x1F) << 16 | b2 << 8 | b3;

        final int b4 = input.readUnsignedByte();
        if (b1 < (byte) 0xF0) // 1110nnnn
            return (b1 & 0x0F) << 24 | b2 << 16 | b3 << 8 | b4;

        final int b5 = input.readUnsignedByte();
        if (b1 < (byte) 0xF8) // 11110nnn
            return ((long) b1 & 7) << 32 | (long) b2 << 24
                    | b3 << 16 | b4 << 8 | b5;

        final int b6 = input.readUnsignedByte();
        if (b1 < (byte) 0xFC) // 111110nn
            return ((long) b1 & 3) << 40 | (long) b2 << 32
                    | (long) b3 << 24 | b4 << 16 | b5 << 8 | b6;

        final int b7 = input.readUnsignedByte();
        if (b1 < (byte) 0xFE) // 1111110n
            return ((long) b1 & 1) << 48 | (long) b2 << 40
                    | (long) b3 << 32 | (long) b4 << 24 | b5 << 16
                    | b6 << 8 | b7;

        final int b8 = input.readUnsignedByte();
        if (b1 < (byte) 0xFF) // 11111110
            return (long) b2 << 48 | (long) b3 << 40
                    | (long) b4 << 32 | (long) b5 << 24 | b6 << 16
                    | b7 << 8 | b8;

        final int b9 = input.readUnsignedByte();
        // 11111111: eight full bytes follow
        return (long) b2 << 56 | (long) b3 << 48
                | (long) b4 << 40 | (long) b5 << 32
                | (long) b6 << 24 | b7 << 16 | b8 << 8 | b9;
    }

    /**
     * A stored count of 0 means null. Otherwise the count is the number of chars plus one, so an
     * empty string is stored as 1. A one-byte char is stored as its value plus one, so 0x42
     * decodes to 'A' (0x41). A 10nnnnnn lead makes a 14-bit char with the next byte, and any
     * higher lead is followed by the char's two bytes, high byte first.
     */
    public String readString() throws IOException {
        int length = readInt();
        if (length == 0)
            return null;

        length--;
        final char[] buf = new char[length];
        for (int i = 0; i < length; i++) {
            final int b1 = input.readByte();

            final char c;
            if (b1 >= 0) // 0nnnnnnn
                c = (char) (b1 - 1);
            else
            {
                final int b2 = input.readUnsignedByte();
                if (b1 < (byte) 0xC0) // 10nnnnnn
                    c = (char) ((b1 & 0x3f) << 8 | b2);
                else
                    // the char is held in the next two bytes
                    c = (char) (b2 << 8 | input
                            .readUnsignedByte());
            }
            buf[i] = c;
        }
        return new String(buf);
    }

    /**
     * Uses readString's count and char encoding, but the count covers every encoded unit, 0xFF
     * separators included, and each separator ends one string. Count 4 followed by 'a'+1, 0xFF,
     * 'b'+1 yields {"a", "b"}. Count 0 yields a one-element array holding null, and count 1 yields
     * {""}.
     */
    public String[] readStringArray() throws IOException {
        int total = readInt();
        String s;
        if (total == 0) {
            s = null;
            return new String[] { s };
        }

        total--;
        final List<String> result = new java.util.ArrayList<String>();
        // Sized for the whole count, which no single string can exceed, because every char and
        // every separator uses one loop pass.
        char[] buf = new char[total];
        int i = 0;
        for (int k = 0; k < total; k++) {
            final int b1 = input.readByte();
            final char c;
            if (b1 >= 0) // 0nnnnnnn
                c = (char) (b1 - 1);
            else
            {
                // Tested before the lead-byte branches because 0xFF would otherwise be taken as a
                // lead for a two-byte char. The separator uses up a count unit but adds no char.
                if (b1 == -1) { // 11111111 separates the strings
                    result.add(new String(buf, 0, i));
                    i = 0;
                    continue;
                } else
                {
                    final int b2 = input.readUnsignedByte();
                    if (b1 < (byte) 0xC0) // 10nnnnnn
                        c = (char) ((b1 & 0x3f) << 8 | b2);
                    else
                        // the char is held in the next two bytes
                        c = (char) (b2 << 8 | input
                                .readUnsignedByte());
                }
            }

            buf[i++] = c;
        }
        // The last string has no trailing separator, so it is added after the loop.
        result.add(new String(buf, 0, i));
        return result.toArray(new String[result.size()]);
    }

    /**
     * Runs a work list instead of recursing. Each step is handed the step it links to, does its
     * work and returns the step to run next, and the loop ends when a step returns null. The list
     * starts as a single step that reads into object and has no successor.
     */
    @SuppressWarnings("unchecked")
    public void deserialize(final PageNodeBase object)
            throws IOException {
        ExpressionNode stack = new ChainedReadStep(object, null);
        do {
            stack = stack.process(this, stack.getNext());
        } while (stack != null);
    }

    /**
     * Returns a view limited to the next size bytes of the shared input. It reads straight from
     * that input, so any bytes it leaves unread come before whatever the caller reads next.
     * Closing the view does not close the input, since InputStream.close does nothing.
     */
    public InputStream openStream(final long size) {
        return new InputStream() {

            private long remaining = size;

            @Override
            public int read() throws IOException {
                if (remaining == 0)
                    return -1; // EOS
                remaining--;
                return input.readUnsignedByte();
            }

            @Override
            public int read(final byte[] buf, final int off,
                    int len) throws IOException {
                if (remaining == 0)
                    return -1; // EOS

                // Clamps the request to what is left, so the view never reads past its size. A
                // request for 0 bytes while bytes remain returns 0.
                if (len > remaining)
                    len = (int) remaining;
                remaining -= len;

                input.readFully(buf, off, len);

                return len;
            }
        };
    }

    /**
     * On a cache miss the stream holds a type byte and, unless that byte is -128, the namebase
     * body. The body is deserialized before the namebase becomes current. The previous current
     * namebase is returned so the caller can restore it with setCurrentNamebase once the nested
     * content is read.
     */
    public NameBase readNamebase() throws IOException {
        final long key = readLong();

        NameBase namebase = namebaseCache.get(key);
        if (namebase == null) {
            final int type = readByte();
            // -128 marks an absent namebase, so null is cached under the key and becomes current.
            if (type != -128) {
                namebase = NameBase.create(null, 0, type);
                deserialize(namebase);
            }
            namebaseCache.put(key, namebase); // may be null
        }
        final NameBase oldNamebase = currentNamebase;
        currentNamebase = namebase;
        return oldNamebase;
    }

    public NameBase getCurrentNamebase() {
        return currentNamebase;
    }

    public void setCurrentNamebase(final NameBase namebase) {
        currentNamebase = namebase;
    }

    public void pushOwner(final PageNodeBase owner) {
        ownerStack.push(owner);
    }

    public void popOwner() {
        ownerStack.pop();
    }

    public PageNodeBase peekOwner() {
        return ownerStack.peek();
    }

    public void setVspace(final BlobSerializer vspace) {
        this.vspace = vspace;
    }

    public BlobSerializer getVspace() {
        return vspace;
    }

    /**
     * The magic is read with readInt, so it must be written in the five-byte form: a lead of 0xF0
     * or above followed by four bytes. 0xDEADBEEF is negative as an int and no shorter form can
     * produce it.
     */
    private void checkMagic() throws IOException {
        int magic = readInt();
        if (magic != 0xDEADBEEF) {
            throw new MinetraException(200);
        }
    }

    public void close() throws IOException {
        // The magic value is checked before the input is closed and before the namebases are
        // released, and both are closed and released even when the check throws.
        try {
            checkMagic();
        } finally {
            input.close();

            // Releases the namebase held under each key and skips entries cached as null.
            Iterator<NameBase> itr = namebaseCache.values()
                    .iterator();
            while (itr.hasNext()) {
                NameBase namebase = itr.next();
                if (namebase != null)
                    namebase.release();
            }
        }
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(final int serializationVersion) {
        this.version = serializationVersion;
    }

    public MinetraDeserializeOptionsIf getOptions() {
        return options;
    }
}
