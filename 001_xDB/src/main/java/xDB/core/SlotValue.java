/*
 * Stores and edits a slot value laid out as one flag byte, an optional varlong relative reference,
 * and a string that runs to the slot's end. The string is either inline UTF-8 or an 8-byte id of a
 * separately stored string. Every reader and writer first locates the slot through the page's slot
 * table and follows a forwarding entry when the first byte is -128 or -127. The ref field must be
 * written before the string, because the string's offset depends on the ref field's length.
 * Serialization writes the flag byte, then the ref, then the text; deserialization allocates a
 * slot and fills it back in the same order.
 */
package xDB.core;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * <p>Slot-stored value holding a flags byte, an optional relative reference
 * and a string. A string longer than half the page size is stored
 * separately and the slot keeps an 8-byte id referencing it.</p>
 */
public abstract class SlotValue extends PageNodeBase {
    public SlotValue(
            Page aPage, // Page
            int aSlot  // int
    ) {
        super(aPage, aSlot);
    }

    public static ValueRef createRef(
            Page aPage, // Page
            int aSlot  // int
    ) {
        return new ValueRef(aPage, aSlot);
    }

    public static ValueRef createTypedRef(
            Page aPage, // Page
            int aSlot, // int
            int aType // int
    ) {
        return new ValueRef(aPage, aSlot);
    }

    //
    // utility method to create a value containing a name
    //
    public static ValueRef create(
            Context owner, // Context
            String Name // String
    ) {
        Session2 session = owner.getSession(); // Session2
        // The slot starts with only the flag byte; no ref field is reserved, because the 0x40 flag
        // set below marks the ref as absent.
        int len = 1; // int
        int offsetNext = len; // int
        int offsetName = len; // int
        int lengthName = 0; // int
        boolean bigName = false; // boolean
        lengthName = Page.utf8Length(Name);
        // Threshold example: with a 4096-byte page, a name of more than 2048 UTF-8 bytes is stored
        // separately, so the slot holds 1 + 8 = 9 bytes; a 3-byte name such as "abc" gives a
        // 4-byte slot.
        if (lengthName > session.getPageSize() / 2) {
            bigName = true;
            lengthName = 8;
        }
        len += lengthName;
        // The new slot is allocated against the owner's page number, and the returned address is
        // split into a page and a slot index below.
        long ps = allocateSlot(session, owner.getPageNumber(), len); // long
        Page page = loadPage(session, ps); // Page
        int slot = slotAt(ps); // int
        byte[] bytes = page.getWritableData(); // byte[]
        int offset = slotOffset(bytes, slot); // int
        // The slot table entry at offset holds the slot's start position in the page.
        int start = Page.readUnsignedShort(bytes, offset); // int
        // The flag byte ends up as 0x3f | 0x40 = 0x7f; the 0x40 bit is the one the readers test to
        // decide that no ref field follows.
        bytes[start] = 0x3f;
        bytes[start] |= (byte) 0x40;
        // For a big name, the 8-byte id goes right after the flag byte, where an inline name would
        // otherwise start.
        if (bigName) {
            long ownerId = owner.getPageNumber(); // long
            long stringId = storeBigString(session, ownerId, Name); // long
            // The writable buffer is fetched again after storeBigString so the id is written into
            // the page's current buffer.
            bytes = page.getWritableData();
            writeLong(bytes, start + offsetName, stringId);
        } else {
            Page.writeString(bytes, start + offsetName, Name);
        }

        return new ValueRef(page, slot);
    }

    /**
     * returns the ref from the slot. factored out for code sharing.
     *
     * @return resolved ref of this SlotValue
     */
    private ValueRef resolveRef() {
        // Every reader repeats the same lookup: the slot table gives start at offset and end at
        // offset - 2, and an empty or inverted range raises error 104 with the class, page and
        // slot.
        checkValid();
        Page slotpage = getSlotPage(); // Page
        byte[] bytes = slotpage.getData(); // byte[]
        int slot = getSlot(); // int
        int offset = slotOffset(bytes, slot); // int
        int start = Page.readUnsignedShort(bytes, offset); // int
        int end = Page.readUnsignedShort(bytes, offset - 2); // int
        if (end <= start) {
            throw new MinetraException(
                    104, this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        // A first byte of -128 or -127 marks a forwarded slot. With -128, a relative varlong diff
        // follows and is added to this value's address; with -127, the redirect address is used.
        // The lookup is then redone on the target page.
        if (bytes[start] <= -127) {
            long refps; // long
            if (bytes[start] == -128)
                refps = getAddress() + decodeDiff(readVarLong(bytes, start + 1));
            else
                refps = getRedirectAddress();
            slotpage = pageAt(refps);
            bytes = slotpage.getData();
            slot = slotAt(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }

        // When the 0x40 bit is set the slot carries no ref field, so there is nothing to resolve.
        if ((bytes[start] & (byte) 0x40) != 0)
            return null;
        int fs = start;

        fs++;

        assert fs < end;
        // The ref is stored as an encoded difference from this value's own address. For example,
        // with own address 1000 and a stored diff of 3, the target is address 1003, split into its
        // page and slot.
        long d = readVarLong(bytes, fs); // long
        long diff = decodeDiff(d); // long
        long id = getAddress() + diff; // long
        Page idpage = pageAt(id); // Page
        int idslot = slotAt(id); // int
        return ValueRef.createRef(idpage, idslot);
    }

    /**
     * returns the ref from the slot.
     *
     * @return resolved ref of this SlotValue
     */
    public ValueRef getRef() {
        // Checks read access first; peekRef reaches the same result without this check.
        checkReadAccess();
        return resolveRef();
    }

    /**
     * returns the ref from the slot. factored out for code sharing.
     *
     * @return ref of this SlotValue
     */
    private ValueRef peekRef() {
        // Used by collectReferences, which walks references without going through the read-access
        // check.
        return resolveRef();
    }

    /**
     * Rewrites the ref field in place and resizes the slot when the encoded length changes. A null
     * value removes the field entirely. Writing first follows any forwarding, exactly as the
     * readers do.
     */
    private void writeRef(ValueRef value) {
        Page slotpage = getSlotPage(); // Page
        byte[] bytes = slotpage.getWritableData(); // byte[]
        int slot = getSlot(); // int
        int offset = slotOffset(bytes, slot); // int
        int start = Page.readUnsignedShort(bytes, offset); // int
        int end = Page.readUnsignedShort(bytes, offset - 2); // int
        if (end <= start) {
            throw new MinetraException(
                    104, this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps; // long
            if (bytes[start] == (byte) 0x80)
                refps = getAddress() + decodeDiff(readVarLong(bytes, start + 1));
            else
                refps = getRedirectAddress();
            slotpage = pageAt(refps);
            bytes = slotpage.getWritableData();
            slot = slotAt(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }

        int oldlen = 0; // int
        int fo = 0; // int
        // If the field is currently absent, clearing 0x40 makes it present with an old length of
        // 0. Otherwise the old varlong length is measured at the byte after the flag byte.
        if ((bytes[start] & (byte) 0x40) != 0)
            bytes[start] &= (byte) ~0x40;
        else {
            int fs = start;
            fs++;

            fo = fs;
            assert fo < end;
            oldlen = varLength(bytes, fo);
        }

        // A null ref sets the absent bit and frees the old field bytes, so the string then starts
        // right after the flag byte.
        if (value == null) {
            int fs;
            fs = start;
            bytes[fs] |= (byte) 0x40;

            if (oldlen != 0) {
                shrink(bytes, slot, fo, oldlen);
            }
            return;
        }

        long diff; // long
        // The diff is relative to this value's own address; a zero diff would mean a
        // self-reference, which the assertion rules out.
        diff = value.getAddress() - getAddress();

        assert diff != 0L : diff;
        long d = encodeDiff(diff); // long

        // When the field was absent, fo is still 0, so it is placed right after the flag byte.
        if (fo == 0) {
            int fs = start;
            fs++;

            fo = fs;
        }
        // Shrinking or growing by the difference between the new and old encoded lengths keeps the
        // string bytes that follow contiguous.
        int len = encodedLength(d); // int
        if (len < oldlen)
            shrink(bytes, slot, fo, oldlen - len);

        else if (len > oldlen && grow(bytes, slot, fo, len - oldlen)) {
            // the slot moved; find it again and keep the field's relative position
            int relative = fo - start;
            // Per the inline note, grow returned true because the slot moved, so every cached
            // position is stale. The lookup is repeated, including forwarding, before writing.
            slotpage = getSlotPage();
            bytes = slotpage.getWritableData();
            slot = getSlot();
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            if (end <= start) {
                throw new MinetraException(
                        104, this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (bytes[start] <= -127) {
                long refps; // long
                if (bytes[start] == -128)
                    refps = getAddress() + decodeDiff(readVarLong(bytes, start + 1));

                else
                    refps = getRedirectAddress();
                slotpage = pageAt(refps);
                bytes = slotpage.getWritableData();
                slot = slotAt(refps);
                assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                offset = slotOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                assert end > start;
            }
            // For example, if the field was 1 byte past the old start, it is again 1 byte past the
            // relocated start.
            fo = start + relative;

        }

        // The varlong now fits exactly in the resized gap, so the string that follows it is left
        // intact.
        writeVarLong(bytes, fo, d);
    }

    //
    // set ref, with write access check
    //
    public void setRef(
            ValueRef value // ValueRef
    ) {
        // Public entry point; deserialization uses setRefInternal to skip the write-access check.
        checkWriteAccess();

        writeRef(value);
    }

    //
    // set ref. called from deserialization
    //
    private void setRefInternal(
            ValueRef value // ValueRef
    ) {
        writeRef(value);
    }

    //
    // returns the string stored in this slot. Factored out for code sharing
    //
    private String readString() {
        // Finds the string by skipping the flag byte and, when the 0x40 bit is clear, the varlong
        // ref field. The string then runs to the slot's end.
        checkValid();
        Page slotpage = getSlotPage(); // Page
        byte[] bytes = slotpage.getData(); // byte[]
        int slot = getSlot(); // int
        int offset = slotOffset(bytes, slot); // int
        int start = Page.readUnsignedShort(bytes, offset); // int
        int end = Page.readUnsignedShort(bytes, offset - 2); // int
        if (end <= start) {
            throw new MinetraException(
                    104, this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps; // long
            if (bytes[start] == -128)
                refps = getAddress() + decodeDiff(readVarLong(bytes, start + 1));
            else
                refps = getRedirectAddress();
            slotpage = pageAt(refps);
            bytes = slotpage.getData();
            slot = slotAt(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int fs = start;

        fs++;

        if ((bytes[start] & (byte) 0x40) == 0) {
            fs += varLength(bytes, fs);
        }
        int stringend = end; // int
        assert fs <= end;
        assert stringend <= end;
        // A leading zero byte in a non-empty string area marks an external string; the assertion
        // expects exactly 8 bytes of id there.
        if (bytes[fs] == 0 && stringend > fs) {
            // it's a big string. The bytes are a (long) reference to the
            assert stringend - fs == 8; // separately stored string
            long stringId = readLong(bytes, fs);
            Session2 session = getSession(); // Session2
            return readBigString(session, stringId);
        } else {
            // They're just utf-8
            return Page.readString(bytes, fs, stringend);
        }
    }

    //
    // utility method to return the stored value
    //
    public String getName() {
        // Checks read access before reading the stored string.
        checkReadAccess();
        return readString();
    }

    /**
     * Replaces the string part of the slot, resizing it and moving between inline and separately
     * stored forms as the new length requires.
     */
    private void writeString(String value) {
        Page slotpage = getSlotPage();
        byte[] bytes = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(
                    104, this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps;
            if (bytes[start] == -128)
                refps = getAddress() + decodeDiff(readVarLong(bytes, start + 1));
            else
                refps = getRedirectAddress();
            slotpage = pageAt(refps);
            bytes = slotpage.getWritableData();
            slot = slotAt(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        // A value of 0 means the old string was inline; otherwise it holds the id of the old
        // external string, so it can be updated or deleted below.
        long wasBigString = 0L;
        int oldlen = 0;
        int fo = 0;

        {
            int fs = start;

            fs++;

            // The string starts after the flag byte and, when the ref is present, after the
            // varlong ref field; its old length is whatever remains up to end.
            if ((bytes[start] & (byte) 0x40) == 0)
                fs += varLength(bytes, fs);
            fo = fs;
            int stringlength = end - fo; //int
            int stringstart = fo; // int
            oldlen = stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (bytes[stringstart] == 0 && stringlength > 0) { // separately stored string
                assert stringlength == 8 : stringlength;
                wasBigString = readLong(bytes, stringstart);

            }
        }

        boolean bigString = false; // boolean

        // Uses the same half-page threshold as create; above it, only an 8-byte id will occupy the
        // slot.
        int len = Page.utf8Length(value); // int
        if (len > getPageSize() / 2) {
            bigString = true;
            len = 8;
        }
        // For example, replacing a 10-byte inline string with a 4-byte one shrinks the slot by 6.
        // Replacing an external string with another external one keeps 8 bytes and does no
        // resizing.
        if (len < oldlen)
            shrink(bytes, slot, fo, oldlen - len);

        else if (len > oldlen && grow(bytes, slot, fo, len - oldlen)) {
            // the slot moved; find it again and keep the field's relative position
            int relative = fo - start;
            slotpage = getSlotPage();
            bytes = slotpage.getWritableData();
            slot = getSlot();
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            if (end <= start) {
                throw new MinetraException(
                        104, this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (bytes[start] <= -127) {
                long refps;
                if (bytes[start] == -128)
                    refps = getAddress() + decodeDiff(readVarLong(bytes, start + 1));
                else
                    refps = getRedirectAddress();
                slotpage = pageAt(refps);
                bytes = slotpage.getWritableData();
                slot = slotAt(refps);
                assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                offset = slotOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                assert end > start;
            }
            // As in writeRef, the string offset is restored relative to the relocated slot start.
            fo = start + relative;
        }

        if (bigString) {
            // With both the old and new strings external, the stored string is updated under the
            // same id, so the 8 bytes in the slot stay valid.
            if (wasBigString != 0L) { // replace the separately stored string
                updateBigString(getSession(), getOwnerId(), wasBigString, value);
            } else { // store the string separately
                // Only when switching from inline to external is a new id created and written into
                // the reserved 8 bytes.
                long stringId = storeBigString(getSession(), getOwnerId(), value);
                writeLong(slotpage.getWritableData(), fo, stringId);
            }
        } else {
            if (wasBigString != 0L) { // drop the separately stored string
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                // After the external string is deleted, the buffer is fetched again so the inline
                // text lands in the page's current writable data.
                bytes = slotpage.getWritableData();
            }
            Page.writeString(bytes, fo, value);
        }
    }

    //
    // utility method to set the stored value
    //
    private void setString(String value) {
        // Reached from setStringOf during deserialization.
        writeString(value);
    }

    //
    // <p>If the string value is stored separately then free it</p>
    //
    @Override
    public void releaseBigString() {
        // Frees only the external string, if any; the slot bytes themselves are not changed.
        Page slotpage = getSlotPage(); // Page
        byte[] bytes = slotpage.getData(); // byte[]
        int slot = getSlot(); // int
        int offset = slotOffset(bytes, slot); // int
        int start = Page.readUnsignedShort(bytes, offset); // int
        int end = Page.readUnsignedShort(bytes, offset - 2); // int
        if (end <= start) {
            throw new MinetraException(
                    104, this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps; // long
            if (bytes[start] == -128)
                refps = getAddress() + decodeDiff(readVarLong(bytes, start + 1));
            else
                refps = getRedirectAddress();
            slotpage = pageAt(refps);
            bytes = slotpage.getData();
            slot = slotAt(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int fs = start + 1;

        if ((bytes[start] & (byte) 0x40) == 0)
            fs += varLength(bytes, fs);
        int stringstart = fs; // int
        int stringlength = end - stringstart; // int
        assert stringstart <= end;
        // The same marker test as readString decides whether the trailing 8 bytes are an id to
        // delete.
        if (bytes[stringstart] == 0 && stringlength > 0) { // separately stored string
            assert stringlength == 8 : stringlength;
            long stringId = readLong(bytes, stringstart); // long
            deleteBigString(getSession(), getOwnerId(), stringId);
        }
    }

    @Override
    public ValueRef copyTo(
            Session2 session // Session2
    ) {
        Page origPage = getSlotPage(); // Page
        // The original page is flushed if dirty, so its pending changes are written before the
        // other session loads the page by id. The returned ref points to the same slot number on
        // that page.
        origPage.flushIfDirty();
        Page clonePage = session.getPage(origPage.getPageId()); // Page
        return new ValueRef(clonePage, getSlot());
    }

    @Override
    public SerializerStack serialize(
            Serializer serializer, // Serializer
            SerializerStack stack // SerializerStack
    ) throws IOException {
        // Produces a stack of steps: the flag byte is written now, and the ref and the text are
        // left to continuation steps.
        Page slotpage = getSlotPage(); // Page
        byte[] bytes = slotpage.getData(); // byte[]
        int slot = getSlot(); // int
        int offset = slotOffset(bytes, slot); // int
        int start = Page.readUnsignedShort(bytes, offset); // int
        int end = Page.readUnsignedShort(bytes, offset - 2); // int
        if (end <= start) {
            throw new MinetraException(
                    104, this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps; // long
            if (bytes[start] == -128)
                refps = getAddress() + decodeDiff(readVarLong(bytes, start + 1));
            else
                refps = getRedirectAddress();
            slotpage = pageAt(refps);
            bytes = slotpage.getData();
            slot = slotAt(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }

        int fs = start;

        {
            // The raw flag byte is written first, so deserialize can tell from it whether a ref
            // follows.
            int value = bytes[fs]; // int
            serializer.writeByte((byte) value);
            fs++;
        }

        // When the ref is present, fs is moved past the varlong so that the text continuation
        // starts at the string bytes.
        if ((bytes[start] & (byte) 0x40) == 0) {
            long d = readVarLong(bytes, fs); // long
            fs += encodedLength(d);

            long diff = decodeDiff(d); // long
            long id = getAddress() + diff; // long
            Page idpage = pageAt(id); // Page
            int idslot = slotAt(id); // int
            ValueRef value = ValueRef.createRef(idpage, idslot); // ValueRef
            // The ref writer is pushed after the text continuation, so it sits on top of it; the
            // ref therefore comes before the text, matching the order deserialize reads.
            stack = new SerializerContinuationNext(slotpage, start, end, fs, stack);
            stack = new NullableValueWriter(value, stack);
        } else {
            stack = new SerializerContinuationNext(slotpage, start, end, fs, stack);
        }
        return stack;
    }

    @Override
    public ExpressionNode deserialize(
            Deserializer deserializer, // Deserializer
            ExpressionNode stack // ExpressionNode
    ) throws IOException {

        // Mirrors serialize: reads the flag byte and allocates a slot of 1 byte, or 2 when the
        // 0x40 bit is clear. The extra byte is a placeholder for the ref field that later writes
        // resize.
        int numflags = 1; // int
        byte[] flags = new byte[numflags]; // byte[]
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        Session2 session = deserializer.getCatalog(); // Session2
        int offsetNext = 1; // int
        offsetNext += (flags[0] & (byte) 0x40) == 0 ? 1 : 0;
        PageNodeBase owner = deserializer.peekOwner(); // PageNodeBase
        // The slot is allocated on the page of the owner currently on top of the deserializer's
        // owner stack.
        long ps = allocateSlot(session, owner.getPageNumber(), offsetNext); // long
        Page page = loadPage(session, ps); // Page
        int slot = slotAt(ps); // int
        byte[] bytes = page.getWritableData(); // byte[]
        int offset = slotOffset(bytes, slot); // int
        int start = Page.readUnsignedShort(bytes, offset); // int
        for (int i = 0; i < numflags; i++) {
            bytes[start + i] = flags[i];
        }
        // The location is set before any continuation runs, because setRefInternal and setString
        // address the slot through it.
        setLocation(page, slot);
        if ((flags[0] & (byte) 0x40) == 0) {
            int type = deserializer.readByte(); // int
            // A type byte of -128 means the serialized ref was null. The absent bit is set and the
            // 1-byte placeholder is shrunk away, so the slot holds just the flag byte until the
            // text arrives.
            if (type == -128) {
                bytes[start] |= (byte) 0x40;
                shrink(bytes, slot, start + 1, 1);
                stack = new DeserializerContinuationNext(null, flags, stack);
            } else {
                // The ref is created without a page; ChainedReadStep is pushed on top so it reads
                // the referenced value before the continuation stores the ref and text.
                ValueRef value = ValueRef.createTypedRef((Page) null, 0, type); // ValueRef
                stack = new DeserializerContinuationNext(value, flags, stack);
                stack = new ChainedReadStep(value, stack);
            }
        } else {
            stack = new DeserializerContinuationNext(null, flags, stack);
        }
        return stack;
    }

    @Override
    public void collectReferences(
            Set<Long> seen,  // Set<Long>
            Collection<PageNodeBase> todo // Collection<PageNodeBase>
    ) {
        // The ref may be null when the 0x40 bit is set; it is passed on to addReference as is.
        ValueRef object = peekRef(); // ValueRef
        addReference(seen, todo, object);

        addOwnReferences(seen, todo);
    }

    //
    // read a string id from a byte[] - needed by class SerializerContinuationNext
    //
    public static long readId(
            byte[] bytes, // byte[]
            int offset // int
    ) {
        return readLong(bytes, offset);
    }

    //
    // serialize a separately stored string - needed by class SerializerContinuationNext
    //
    public static void serializeId(
            Serializer serializer, // Serializer
            Session2 session, // Session2
            long id // long
    ) throws IOException {
        serializeBigString(serializer, session, id);
    }

    //
    // set ref from deserialization - needed by class DeserializerContinuationNext
    //
    public static void setRefOf(
            SlotValue target, // SlotValue: target
            ValueRef value // ValueRef: value
    ) {
        // Bridges into the private writer for DeserializerContinuationNext; it skips the
        // write-access check that setRef applies.
        target.setRefInternal(value);
    }

    //
    // set str from deserialization - needed by class DeserializerContinuationNext
    //
    public static void setStringOf(
            SlotValue target, // SlotValue: target
            String value // String: value
    ) {
        target.setString(value);
    }

    /**
     * Final deserialization step: stores the ref, if one was read, and then the text, in that
     * order so the string lands after the ref field. It then finishes deserialization of the
     * enclosing value.
     */
    private /**
     * inner class representing an expectation for rest of serialization - set the text in the SlotValue
     * from the Deserializer.
     */
    class DeserializerContinuationNext extends ExpressionNode {
        /**
         * Null when the serialized ref was absent or null; in that case the ref field is left as
         * deserialize set it.
         */
        private final ValueRef ref;

        /**
         * The flag bytes as read from the stream; they are kept here but not read again in
         * process.
         */
        private final byte[] flags;

        public DeserializerContinuationNext(
                ValueRef value, // ValueRef
                byte[] flags, // byte[]
                ExpressionNode stack // ExpressionNode
        ) {
            super(stack);
            ref = value;
            this.flags = flags;
        }

        @Override
        public ExpressionNode process(
                Deserializer deserializer, // Deserializer
                ExpressionNode stack // ExpressionNode
        ) throws IOException {
            if (ref != null) {
                setRefOf(SlotValue.this, ref);
            }
            // The text follows the ref in the stream, and setString picks inline or external
            // storage by its length.
            String value = deserializer.readString();
            setStringOf(SlotValue.this, value);

            SlotValue.this.finishDeserialization(deserializer);
            return stack;
        }
    }

    /**
     * Final serialization step: writes the text bytes from position up to end of the slot captured
     * by serialize. An external string is written through serializeId instead of its 8-byte id.
     */
    private /**
     * inner class, an expectation for rest of serialization - this writes the text of the node.
     */
    class SerializerContinuationNext extends SerializerContinuation {
        public SerializerContinuationNext(
                Page slotpage, // Page (slotpage)
                int start, // int (start)
                int end, // int (end)
                int fs, // int (fs)
                SerializerStack next // SerializerStack
        ) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        public SerializerStack process(
                Serializer serializer, // Serializer
                SerializerStack stack // SerializerStack
        ) throws IOException {
            // The page buffer is read again here rather than captured earlier, since the bytes are
            // taken from the page when this step runs.
            byte[] bytes = page.getData(); // byte[]
            int len = end - position; // int

            assert position <= end;
            // The same zero-byte-plus-8-bytes test as readString tells an external string id from
            // inline UTF-8.
            if (bytes[position] == 0 && len > 0) {
                // it's a big string. The bytes are a (long) reference to the separately stored string
                assert len == 8;
                long stringId = readId(bytes, position); // long

                serializeId(serializer, SlotValue.this.getSession(), stringId);
            } else {
                serializer.writeBytes(bytes, position, len);
            }
            // Position is advanced to end, so the whole string area counts as consumed.
            position += len;

            SlotValue.this.finishSerialization(serializer);
            return stack;
        }
    }
}
