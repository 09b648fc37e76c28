/*
 * Keeps a small slotted record made of one header byte followed by two variable-length longs, and
 * reads, rewrites, copies and serializes it in place on its page. Every accessor first takes the
 * record's byte range from the page's slot table and, when the header byte marks the slot as a
 * reference, follows it once to the slot that holds the data. Writers resize a field with
 * shrinkField or growField before encoding the new value, and locate the record again when growth
 * reports a move. The second value always starts right after the first value's encoding.
 */
package xDB.core;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

public abstract class ValueRecord extends NameBase {

    public ValueRecord(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Allocates a slot sized exactly for the header plus both encodings: if each value encodes in
     * one byte, length is 3, value1Offset 1 and value2Offset 2. The header starts as 0x3F and
     * becomes 0x7F when type is set; both are positive, so a new record is never read as a
     * reference.
     */
    public static PagedNameTable create(Context owner,
                        boolean type, long value1, long value2) {
        // The slot is allocated in the owner's storage, taken from owner.getStorageId().
        Session2 session = owner.getSession();
        int length = 1;
        int value1Offset = length;
        length += varLength(value1);
        int value2Offset = length;
        length += varLength(value2);
        long pos = allocate(session, owner.getStorageId(), length);
        Page page = fetchPage(session, pos);
        // slotOf turns the allocated position into the slot number within the fetched page.
        final int slot = slotOf(pos);
        byte [] data = page.getWritableData();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        data[start] = (byte)0x3F;
        if (type) {
            data[start] |= (byte) (1 << 6); 
        }
        
        writeVarLong(data, start+value1Offset, value1);
        writeVarLong(data, start+value2Offset, value2);
        return new PagedNameTable(page, slot);
    }

    /**
     * The owner is the context at slot 0 of the page whose id getOwnerId returns.
     */
    public Context getOwner() {
        long id = getOwnerId();
        Page page = getSession().loadPage(id);
        return Context.contextOf(page, 0);
    }

    /**
     * ensureOpen runs before any page bytes are read, and getData is used because nothing is
     * modified.
     */
    private long readValue() {
        ensureOpen();
        Page slotPage = getSlotPage();
        byte [] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The slot table holds the record's start at offset and its end two bytes before it; an
        // empty or inverted range throws error 104 naming the class, storage id and slot.
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName()+
                                     "("+getStorageId()+", "+getSlot()+
                                     ")");
        }
        // The slot refers to another slot; follow the reference.
        //
        if (data[start] <= -127) {
            long refPos;
            // As a signed byte the header here is -128 or -127: -128 means a variable-length
            // offset follows the header and is passed through adjustRef and added to getBaseRef(),
            // while -127 takes getFallbackRef(). Only one hop is followed.
            if (data[start] == -128) {
                refPos = getBaseRef() + adjustRef(readVarLong(data, start+1));
            }
            else {
                refPos = getFallbackRef();
            }
            slotPage = getPageOf(refPos);
            data = slotPage.getData();
            slot = slotOf(refPos);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        
        // The first value starts immediately after the one header byte.
        int valueStart = start + 1;
        assert valueStart < end;
        return readVarLong(data, valueStart);
    }

    public long getValue() {
        return readValue();
    }
    
    private void writeValue(long value) {
        Page slotPage = getSlotPage();
        // Writable data is taken from the start because the field may be resized or overwritten in
        // place; unlike readValue, this path makes no ensureOpen call.
        byte [] data = slotPage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName()+
                                     "("+getStorageId()+", "+getSlot()+
                                     ")");
        }
        // The slot refers to another slot; follow the reference.
        //
        if (data[start] <= -127) {
            long refPos;
            if (data[start] == -128) {
                refPos = getBaseRef() + adjustRef(readVarLong(data, start+1));
            }
            else {
                refPos = getFallbackRef();
            }
            slotPage = getPageOf(refPos);
            data = slotPage.getWritableData();
            slot = slotOf(refPos);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int oldLength = 0;
        int fieldOffset = 0;
        int valueStart = start + 1; 
        fieldOffset = valueStart;
        assert fieldOffset < end;
        // The old encoding length decides the resize: a value stored in one byte replaced by one
        // needing two grows the field by 1, the reverse shrinks it by 1, and equal lengths
        // overwrite in place.
        oldLength = readVarLength(data, fieldOffset);
        int newLength = varLength(value);
        if (newLength < oldLength) {
            shrinkField(data, slot, fieldOffset,
                        oldLength-newLength);
        }
        else if (newLength > oldLength) {
            // A true result from growField means the record may have moved, so the field's offset
            // relative to the record start is kept and the record is located afresh, following any
            // reference, before writing. On false the old fieldOffset is still used.
            if (growField(data, slot, fieldOffset,
                          newLength-oldLength)) {
                int relative = fieldOffset - start;
                // getSlotPage and getSlot are read again instead of reusing the locals, which may
                // still hold the reference target from above.
                slotPage = getSlotPage();
                data = slotPage.getWritableData();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);                
                if (end <= start) {
                    throw new MinetraException(104,
                                 getClass().getName()+
                                 "("+getStorageId()+", "+getSlot()+
                                 ")");                                    
                }
                // Locate the record again after it was grown.
                //
                if (data[start] <= -127) {
                    long refPos;
                    if (data[start] == -128) {
                        refPos = getBaseRef() + adjustRef(readVarLong(data, start+1));
                    }
                    else {
                        refPos = getFallbackRef();
                    }
                    slotPage = getPageOf(refPos);
                    data = slotPage.getWritableData();
                    slot = slotOf(refPos);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fieldOffset = start + relative;
            }
        }
        writeVarLong(data, fieldOffset, value);
    }    

    public void setValue(long value) {
        writeValue(value);
    }

    private long readSecondValue() {
        ensureOpen();
        Page slotPage = getSlotPage();
        byte [] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName()+
                                     "("+getStorageId()+", "+getSlot()+
                                     ")");
        }
        // The slot refers to another slot; follow the reference.
        //
        if (data[start] <= -127) {
            long refPos;
            if (data[start] == -128) {
                refPos = getBaseRef() + adjustRef(readVarLong(data, start+1));
            }
            else {
                refPos = getFallbackRef();
            }
            slotPage = getPageOf(refPos);
            data = slotPage.getData();
            slot = slotOf(refPos);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        
        int valueStart = start + 1;
        // The second value follows the header and the first value's encoding: if the first value
        // takes 2 bytes, the second is read at start+3.
        valueStart += readVarLength(data, valueStart);
        assert valueStart < end;
        return readVarLong(data, valueStart);
    }

    public long getSecondValue() {
        return readSecondValue();
    }
    
    private void writeSecondValue(long value) {
        Page slotPage = getSlotPage();
        byte [] data = slotPage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName()+
                                     "("+getStorageId()+", "+getSlot()+
                                     ")");
        }
        // The slot refers to another slot; follow the reference.
        //
        if (data[start] <= -127) {
            long refPos;
            if (data[start] == -128) {
                refPos = getBaseRef() + adjustRef(readVarLong(data, start+1));
            }
            else {
                refPos = getFallbackRef();
            }
            slotPage = getPageOf(refPos);
            data = slotPage.getWritableData();
            slot = slotOf(refPos);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int oldLength = 0;
        int fieldOffset = 0;
        int valueStart = start + 1;
        // Resizing this field shifts nothing before it, so the first value stays in place; growth
        // is handled as in writeValue.
        valueStart += readVarLength(data, valueStart);
        fieldOffset = valueStart;
        assert fieldOffset < end;
        oldLength = readVarLength(data, fieldOffset);
        int newLength = varLength(value);
        if (newLength < oldLength) {
            shrinkField(data, slot, fieldOffset,
                        oldLength-newLength);
        }
        else if (newLength > oldLength) {
            if (growField(data, slot, fieldOffset,
                          newLength-oldLength)) {
                int relative = fieldOffset - start;
                slotPage = getSlotPage();
                data = slotPage.getWritableData();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);                
                if (end <= start) {
                    throw new MinetraException(104,
                                 getClass().getName()+
                                 "("+getStorageId()+", "+getSlot()+
                                 ")");                                    
                }
                // Locate the record again after it was grown.
                //
                if (data[start] <= -127) {
                    long refPos;
                    if (data[start] == -128) {
                        refPos = getBaseRef() + adjustRef(readVarLong(data, start+1));
                    }
                    else {
                        refPos = getFallbackRef();
                    }
                    slotPage = getPageOf(refPos);
                    data = slotPage.getWritableData();
                    slot = slotOf(refPos);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fieldOffset = start + relative;
            }
        }
        writeVarLong(data, fieldOffset, value);  
       
    }    

    public void setSecondValue(long value) {
        writeSecondValue(value);       
    }

    /**
     * Flushing first lets the other session, which loads the same page id, read the current bytes;
     * the copy views the same slot instead of allocating a new record.
     */
    @Override
    public PagedNameTable copyTo(Session2 session) {
        Page origPage = getSlotPage();
        origPage.flushIfDirty();
        Page clonePage = session.loadPage(origPage.getPageId());
        return new PagedNameTable(clonePage, getSlot());
    }
    
    @Override
    public SerializerStack serialize(Serializer serializer,
                              SerializerStack stack) throws IOException {
        Page slotPage = getSlotPage();
        byte [] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName()+
                                     "("+getStorageId()+", "+getSlot()+
                                     ")");
        }
        // The slot refers to another slot; follow the reference.
        //
        if (data[start] <= -127) {
            long refPos;
            if (data[start] == -128) {
                refPos = getBaseRef() + adjustRef(readVarLong(data, start+1));
            }
            else {
                refPos = getFallbackRef();
            }
            slotPage = getPageOf(refPos);
            data = slotPage.getData();
            slot = slotOf(refPos);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Serialization starts at the header byte itself, which is written as-is.
        int valueStart = start;
        
        int value = data[valueStart++];
        serializer.writeByte((byte) value);
        assert valueStart < end;
                
        int length = readVarLength(data, valueStart);
        // Each value's encoded bytes are copied raw, using the byte length readVarLength reports,
        // without decoding them.
        serializer.writeBytes(data, valueStart, length);
         
        valueStart += length;
        assert valueStart < end;
        
        length = readVarLength(data, valueStart);
        serializer.writeBytes(data, valueStart, length);         
         
        valueStart += length;

        serializeTail(serializer);
        return stack;
    }

    @Override
    public ExpressionNode process(Deserializer deserializer,
                                  ExpressionNode stack)
        throws IOException {
        
        // Exactly one flag byte is read, and it becomes the header of the new record.
        byte[] flags = new byte[1];
        for(int i=0; i < 1; i++) {
            flags[i] = deserializer.readByte();
        }
        
        Session2 session = deserializer.getCatalog();
        // Three bytes are allocated, one for the header and one per value; setValue and
        // setSecondValue below grow each field to its real encoding.
        int length = 1;
        ++length;
        ++length;
        PageNodeBase owner = deserializer.peekOwner();
        long position = allocate(session, owner.getStorageId(), length);
        Page page = fetchPage(session, position);
        int slot = slotOf(position);
        byte[] data = page.getWritableData();
        int offset = slotOffset(data, slot);
        // The record start is read from the slot table, as in create.
        int start = Page.readUnsignedShort(data, offset);

        for(int i=0; i < flags.length; i++) {
            data[start + i] = flags[i];
        }
        
        touchSlot(page, slot);

        // The first value is written before the second because the second field's offset depends
        // on the first field's encoded length.
        long value = deserializer.readLong();
        setValue(value);

        long secondValue = deserializer.readLong();
        setSecondValue(secondValue);

        // Tail data is read after both values, in the same order that serialize writes its tail
        // after them.
        processTail(deserializer);

        return stack;
    }

    /**
     * Delegates to collectOwnPages; this method follows no reference to another slot.
     */
    @Override
    public void collectPages(Set<Long> seen, Collection<PageNodeBase> todo) {
         collectOwnPages(seen, todo);
    }
}
