/*
 * Keeps a slot value in a page slot as a flag header byte, followed by an optional packed key type
 * and an optional packed position difference to the next slot value. Each accessor first reads the
 * slot's start and end from the page's slot table. If the header is a redirect, it then works on
 * the slot that holds the data. Fields are found by walking forward from the header: the key type
 * comes directly after it, and the next difference comes after the key type when one is present.
 * Writers resize a field in place. Serialization and deserialization push continuation objects so
 * the next value and the children are handled after the slot's own bytes.
 */
package xDB.core;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

// Header byte flags: 0x40 = no key type, 0x20 = no next reference, 0x10 = next is the adjacent position.
// A header byte of -128 or -127 redirects to the slot that holds the actual data.
public abstract class SlotValue2 extends SlotNode {

	public SlotValue2(Page p, int slot) {
		super(p, slot);
	}

	/** The concrete slot value; it shadows the other SlotValue class inside this one. */
	public static final class SlotValue extends SlotValue2 implements SerializableValue {
		public SlotValue(Page p, int slot) {
			super(p, slot);
		}

		public int getTypeByte() {
			return 2;
		}

		public SerializerStack writeContents(Serializer out, SerializerStack stack) throws IOException {
			return serializeTo(out, stack);
		}
	}

	public static SlotValue createAt(Page p, int slot) {
		return new SlotValue(p,slot);
	}
	public static SlotValue createTyped(Page p, int slot, int keyType) {
		return new SlotValue(p,slot);
	}

	/**
	 * Allocate space for a SlotValue in a page and initialize it.
	 */
	public static SlotValue allocate(Context owner, int keyType) {
		// The slot length starts at 1 for the header byte. It grows by the packed length of
		// keyType only when keyType is nonzero. No bytes are reserved for a next reference,
		// because the header gets the 0x20 flag below.
		Session2 session = owner.getSession();
		int len = 1;
		final int offsetKeyType = len;
		if(keyType != 0) {
			len += packedIntLength(keyType);
		}
		final int offsetNext = len;

		final long pos = allocateSlot(session, owner.getPageNumber(), len);
		Page p = writablePageAt(session,pos);
		final int slot = slotOf(pos);
		byte[] data = p.getWritableData();
		int offset = slotOffset(data,slot);
		// The slot table entry at offset gives where this slot's bytes start within the page. The
		// readers also take the entry two bytes earlier as the slot's end.
		int start  = Page.readUnsignedShort(data, offset);

		data[start] = 15;
		// A zero keyType is recorded only as flag 0x40, with no bytes. Any other keyType is packed
		// into the bytes right after the header.
		if(keyType == 0) {
			data[start] |= 0x40;
		}
		else {
			writePackedInt(data, start + offsetKeyType, keyType);
		}
		data[start] |= 0x20;

		return createAt(p,slot);
	}

	// read the keyType from the byte array
	private int readKeyType() {
	  ensureLoaded();

		Page p = getPage();
		byte[] data = p.getData();
		int slot = getSlot();

		int offset = slotOffset(data,slot);
		int start  = Page.readUnsignedShort(data, offset);
		int end    = Page.readUnsignedShort(data, offset-2);

		// A slot whose end is not past its start has no header to read, so an error is raised that
		// names the class, page and slot.
		if(end <= start) throw new MinetraException(104, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
		// -128 and -127 are the only byte values at or below -127. With -128, the target is this
		// node's position plus the packed difference stored after the header. With -127, the
		// target comes from getRedirectPosition. All the offsets below then refer to the target
		// slot.
		if(data[start] <= -127) {
			long pos = (data[start] == -128) ? (getPosition() + unpackDiff(readPackedLong(data, start + 1))) : getRedirectPosition();
			p = pageAt(pos);
			data = p.getData();
			slot = slotOf(pos);
			assert slot < Page.readUnsignedShort(data,27) : slot;

			offset = slotOffset(data,slot);
			start  = Page.readUnsignedShort(data, offset);
			end    = Page.readUnsignedShort(data, offset-2);

			assert end > start;
		}

		// When flag 0x40 is set no key type is stored and 0 is returned. Passing 0 to writeKeyType
		// produces this same state.
		if((data[start] & 0x40)!=0) return 0;

		int fieldPos = start;
		fieldPos++;
		assert fieldPos < end;
		return readPackedInt(data, fieldPos);
	}

	/**
	 * Returns the key type of this element
	 */
	@Override
	public int getKeyType() {
	  checkReadable();
		return readKeyType();
	}

	private void writeKeyType(int keyType) {
		Page p = getPage();
		byte[] data = p.getWritableData();
		int slot = getSlot();

		int offset = slotOffset(data,slot);
		int start  = Page.readUnsignedShort(data, offset);
		int end    = Page.readUnsignedShort(data, offset-2);

		if(end <= start) throw new MinetraException(104, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
		// Follows the redirect the same way readKeyType does, but takes the writable data of the
		// target page so the change lands in the slot that holds the data.
		if(data[start] <= -127) {
			long pos = (data[start] == -128) ? (getPosition() + unpackDiff(readPackedLong(data, start + 1))) : getRedirectPosition();
			p = pageAt(pos);
			data = p.getWritableData();
			slot = slotOf(pos);
			assert slot < Page.readUnsignedShort(data,27) : slot;

			offset = slotOffset(data,slot);
			start  = Page.readUnsignedShort(data, offset);
			end    = Page.readUnsignedShort(data, offset-2);

			assert end > start;
		}

		int oldLength = 0;
		int fieldOffset = 0;

		// If no key type was stored, clearing 0x40 leaves oldLength at 0, so a new key type is
		// inserted rather than written over existing bytes.
		if((data[start] & 0x40)!=0) {
			data[start] &= ~0x40;
		}
		else {
			int fieldPos = start;
			fieldPos++; fieldOffset = fieldPos;
			assert fieldOffset < end;
			oldLength = packedIntLengthAt(data, fieldOffset);
		}

		// A key type of 0 goes back to being only the 0x40 flag, and any old packed bytes are
		// removed from the slot.
		if(keyType == 0) {
			data[start] |= 0x40;
			if(oldLength != 0) {
				removeBytes(data, slot, fieldOffset, oldLength);
			}
		}
		else {
			if(fieldOffset == 0) {
				int fieldPos = start;
				fieldPos++; fieldOffset = fieldPos;
			}
			int len = packedIntLength(keyType);
			// The field is resized in place. For example, replacing a 1-byte packed value with a
			// 3-byte one inserts 2 bytes at fieldOffset before writing. Going the other way
			// removes 2 bytes.
			if(len < oldLength) {
				removeBytes(data, slot, fieldOffset, oldLength - len);
			}
			else if(len > oldLength) {
				// A true result from insertBytes is treated as the slot having moved. The page,
				// data, slot and start are read again (redirect included), and the field is put
				// back at the same distance from the new start.
				if(insertBytes(data, slot, fieldOffset, len - oldLength)) {
					int relative = fieldOffset - start;
					p = getPage();
					data = p.getWritableData();
					slot = getSlot();

					offset = slotOffset(data,slot);
					start  = Page.readUnsignedShort(data, offset);
					end    = Page.readUnsignedShort(data, offset-2);

					if(end <= start) throw new MinetraException(104, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
					if(data[start] <= -127) {
						long pos = (data[start] == -128) ? (getPosition() + unpackDiff(readPackedLong(data, start + 1))) : getRedirectPosition();
						p = pageAt(pos);
						data = p.getWritableData();
						slot = slotOf(pos);
						assert slot < Page.readUnsignedShort(data,27) : slot;

						offset = slotOffset(data,slot);
						start  = Page.readUnsignedShort(data, offset);
						end    = Page.readUnsignedShort(data, offset-2);

						assert end > start;
					}

					fieldOffset = start + relative;
				}
			}

			writePackedInt(data, fieldOffset, keyType);
		}

	}

	private void setKeyType(int keyType) {
		writeKeyType(keyType);
	}

	private SlotValue readNextRef() {
	  ensureLoaded();

		Page p = getPage();
		byte[] data = p.getData();
		int slot = getSlot();

		int offset = slotOffset(data,slot);
		int start  = Page.readUnsignedShort(data, offset);
		int end    = Page.readUnsignedShort(data, offset-2);

		if(end <= start) throw new MinetraException(104, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");

		if(data[start] <= -127) {
			long pos = (data[start] == -128) ? (getPosition() + unpackDiff(readPackedLong(data, start + 1))) : getRedirectPosition();
			p = pageAt(pos);
			data = p.getData();
			slot = slotOf(pos);
			assert slot < Page.readUnsignedShort(data,27) : slot;

			offset = slotOffset(data,slot);
			start  = Page.readUnsignedShort(data, offset);
			end    = Page.readUnsignedShort(data, offset-2);

			assert end > start;
		}

		// With flag 0x20 there is no next value, so null is returned.
		if((data[start] & 0x20)!=0) return null;

		long diff;
		// Flag 0x10 means the next value is at position + 1 and no bytes are stored for it.
		// Otherwise the packed difference follows the header and any key type. For example, with
		// 0x40 clear and a 2-byte key type, the difference starts at start + 3.
		if((data[start] & 0x10)!=0) {
			diff = 1;
		}
		else {
			int fieldPos = start;
			fieldPos++;
			if((data[start] & 0x40)==0) {
				fieldPos += packedIntLengthAt(data, fieldPos);
			}
			assert fieldPos < end;
			long nextDiff = readPackedLong(data, fieldPos);
			diff = unpackDiff(nextDiff);
		}

		// The difference is always added to this node's own position, even when the data was read
		// through a redirect.
		long pos2 = getPosition() + diff;
		Page p2 = pageAt(pos2);
		int s = slotOf(pos2);

		return SlotValue.createAt(p2, s);
	}

	/**
	 * Get a reference to the next slot value.
	 */
	@Override
	public SlotValue getNext() {
	  checkReadable();

		return readNextRef();
	}
	/**
	 * Reads the next reference without the checkReadable call that getNext makes.
	 * collectReferences uses it.
	 */
	private SlotValue peekNextRef() {
		return readNextRef();
	}

	private void writeNext(SlotValue value) {
		Page p = getPage();
		byte[] data = p.getWritableData();
		int slot = getSlot();

		int offset = slotOffset(data,slot);
		int start  = Page.readUnsignedShort(data, offset);
		int end    = Page.readUnsignedShort(data, offset-2);

		if(end <= start) throw new MinetraException(104, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");

		if(data[start] <= -127) {
			long pos = (data[start] == -128) ? (getPosition() + unpackDiff(readPackedLong(data, start + 1))) : getRedirectPosition();
			p = pageAt(pos);
			data = p.getWritableData();
			slot = slotOf(pos);
			assert slot < Page.readUnsignedShort(data,27) : slot;

			offset = slotOffset(data,slot);
			start  = Page.readUnsignedShort(data, offset);
			end    = Page.readUnsignedShort(data, offset-2);

			assert end > start;
		}

		int oldLength = 0;
		int fieldOffset = 0;
		// Drops the current encoding of the next reference. The no-next and adjacent flags are
		// simply cleared, because they store no bytes. A stored difference has its packed length
		// measured so it can be replaced or removed.
		if((data[start] & 0x20)!=0) {
			data[start] &= ~0x20;
		}
		else if((data[start] & 0x10)!=0) {
			data[start] &= ~0x10;
		}
		else {
			int fieldPos = start;
			fieldPos++;
			if((data[start] & 0x40)==0) {
				fieldPos += packedIntLengthAt(data, fieldPos);
			}
			fieldOffset = fieldPos;
			assert fieldOffset < end;
			oldLength = packedLongLengthAt(data, fieldOffset);
		}

		// A null next value is recorded as the 0x20 flag alone, and any old difference bytes are
		// removed.
		if(value == null) {
			int fieldPos = start;
			data[fieldPos] |= 0x20;
			if(oldLength != 0) {
				removeBytes(data, slot, fieldOffset, oldLength);
			}
		}
		else {
			long diff = value.getPosition() - getPosition();
			assert diff != 0 : diff;
			// A next value exactly one position ahead is recorded only as flag 0x10, with no
			// bytes. Every other nonzero difference is packed and stored after the key type,
			// resized in place like the key type field.
			if(diff == 1) {
				int fieldPos = start;
				data[fieldPos] |= 0x10;
				if(oldLength != 0) {
					removeBytes(data, slot, fieldOffset, oldLength);
				}
			}
			else {
				long packedDiff = packDiff(diff);

				if(fieldOffset == 0) {
					int fieldPos = start;
					fieldPos++;
					if((data[start] & 0x40)==0) {
						fieldPos += packedIntLengthAt(data, fieldPos);
					}
					fieldOffset = fieldPos;
				}
				int len = packedLongLength(packedDiff);
				if(len < oldLength) {
					removeBytes(data, slot, fieldOffset, oldLength - len);
				}
				else if(len > oldLength) {
					// Growing the difference field may move the slot, so it is found again exactly
					// as in writeKeyType before the packed value is written.
					if(insertBytes(data, slot, fieldOffset, len - oldLength)) {
						int relative = fieldOffset - start;
						p = getPage();
						data = p.getWritableData();
						slot = getSlot();

						offset = slotOffset(data,slot);
						start  = Page.readUnsignedShort(data, offset);
						end    = Page.readUnsignedShort(data, offset-2);

						if(end <= start) throw new MinetraException(104, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
						if(data[start] <= -127) {
							long pos = (data[start] == -128) ? (getPosition() + unpackDiff(readPackedLong(data, start + 1))) : getRedirectPosition();
							p = pageAt(pos);
							data = p.getWritableData();
							slot = slotOf(pos);
							assert slot < Page.readUnsignedShort(data,27) : slot;

							offset = slotOffset(data,slot);
							start  = Page.readUnsignedShort(data, offset);
							end    = Page.readUnsignedShort(data, offset-2);

							assert end > start;
						}

						fieldOffset = start + relative;
					}
				}
				writePackedLong(data, fieldOffset, packedDiff);

			}
		}
	}

	/**
	 * Set a reference to the next slot value.
	 * Note: there is no check that the <code>value</code>
	 * really follows this slotValue in the keyTree.
	 */
	public void setNext(SlotValue value) {
		checkWritable();

		writeNext(value);
	}
	private void updateNext(SlotValue value) {
		writeNext(value);
	}

	@Override
	public SlotValue cloneFor(Session2 session) {
		// The page is flushed if dirty, then loaded again by its id through the given session. The
		// clone keeps the same slot number on that session's page object.
		Page page = getPage();
		page.flushIfDirty();

		page = session.loadPage(page.getPageId());

		return new SlotValue(
			page,
			getSlot()
		);
	}

	// internal method
	@Override
	public SerializerStack serializeTo(Serializer out, SerializerStack stack) throws IOException {
		Page p = getPage();
		byte[] data = p.getData();
		int slot = getSlot();

		int offset = slotOffset(data,slot);
		int start  = Page.readUnsignedShort(data, offset);
		int end    = Page.readUnsignedShort(data, offset-2);

		if(end <= start) throw new MinetraException(104, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");

		if(data[start] <= -127) {
			long pos = (data[start] == -128) ? (getPosition() + unpackDiff(readPackedLong(data, start + 1))) : getRedirectPosition();
			p = pageAt(pos);
			data = p.getData();
			slot = slotOf(pos);
			assert slot < Page.readUnsignedShort(data,27) : slot;

			offset = slotOffset(data,slot);
			start  = Page.readUnsignedShort(data, offset);
			end    = Page.readUnsignedShort(data, offset-2);

			assert end > start;
		}

		int fieldPos = start;
		int value;

		// The header byte is copied with its flags, except 0x10, whose next value is written as a
		// nested value, so deserializeFrom can rebuild the same layout.
		value = data[fieldPos];
		out.writeByte((byte)(value & ~0x10));
		fieldPos ++;

		// A stored key type is copied as its packed bytes, unchanged.
		if((data[start] & 0x40)==0) {
			assert fieldPos < end;
			int len = packedIntLengthAt(data, fieldPos);
			out.writeBytes(data, fieldPos, len);
			fieldPos += len;
		}

		// With no next value, only the continuation for the rest of the slot is pushed. Otherwise
		// the next value is found as readNextRef does, and a writer for it wraps that
		// continuation.
		if((data[start] & 0x20)!=0) {
			stack = new SerializerContinuationNext(p, start, end, fieldPos, stack);
		}
		else {
			long diff = 1;
			if((data[start] & 0x10)==0) {
				long packedDiff = readPackedLong(data, fieldPos);
				fieldPos += packedLongLength(packedDiff);
				diff = unpackDiff(packedDiff);
			}
			long pos2 = getPosition() + diff;
			Page p2 = pageAt(pos2);
			int s = slotOf(pos2);
			SlotValue nextValue = SlotValue.createAt(p2, s);

			stack = new SerializerContinuationNext(p, start, end, fieldPos, stack);
			stack = new NullableValueWriter(nextValue, stack);
		}

		return stack;
	}

	private class SerializerContinuationNext extends SerializerContinuation {
		public SerializerContinuationNext(Page p, int start, int end, int fieldPos, SerializerStack next) {
			super(p,start,end,fieldPos,next);
		}
		@Override
		public SerializerStack resume(Serializer out, SerializerStack stack) throws IOException {
			SerializationState.restore();
			serializeChildren(out);

			return stack;
		}
	}

	// internal method
	@Override
	public ExpressionNode deserializeFrom(Deserializer in, ExpressionNode stack) throws IOException {
		byte[] data;
		int slot;
		Page p;
		int offset;
		int start;

		final int len = 1;
		byte[] flags = new byte[len];
		for(int i=0; i<len; i++) {
			flags[i] = in.readByte();
		}

		Session2 session = in.getCatalog();

		// fieldLength counts one byte for the header plus one placeholder byte for each field the
		// flags announce. For example, with 0x40, 0x20 and 0x10 all clear it is 3. setKeyType and
		// updateNext then resize these bytes to their real packed lengths.
		int fieldLength = 1;
		if((flags[0] & 0x40)==0) {
			fieldLength++;
		}
		if((flags[0] & 0x20)==0 && (flags[0] & 0x10)==0) {
			fieldLength++;
		}

		PageNodeBase parent = in.peekOwner();

		final long pos = allocateSlot(session, parent.getPageNumber(), fieldLength);
		p = writablePageAt(session, pos);
		slot = slotOf(pos);
		data = p.getWritableData();
		offset = slotOffset(data, slot);
		start = Page.readUnsignedShort(data, offset);
		for(int i=0; i<len; i++) {
			data[start + i] = flags[i];
		}

		// Binding must come before setKeyType and updateNext, because both find the slot through
		// getPage and getSlot.
		bindTo(p,slot);

		if((flags[0] & 0x40)==0) {
			int keyType = in.readInt();
			setKeyType(keyType);
		}

		if((flags[0] & 0x20)==0 && (flags[0] & 0x10)==0) {
			int type = in.readByte();
			// A type byte of -128 means there is no next value, which is stored as the 0x20 flag.
			// Otherwise a new SlotValue goes to a ChainedReadStep and to the continuation, which
			// links it with updateNext when processed.
			if(type == -128) {
				updateNext(null);
				stack = new DeserializerContinuationNext(null, flags, stack);
			}
			else {
				SlotValue value = SlotValue.createTyped(null,0, type);
				stack = new DeserializerContinuationNext(value, flags, stack);
				stack = new ChainedReadStep(value, stack);
			}
		}
		else {
			// When the header already has 0x20 or 0x10, nothing about the next value is read from
			// the input.
			stack = new DeserializerContinuationNext(null, flags, stack);
		}

		return stack;
	}

	private class DeserializerContinuationNext extends ExpressionNode {
		// restore the next reference
		private final SlotValue value;

		private final byte[] flags;

		public DeserializerContinuationNext(SlotValue value, byte[] data, ExpressionNode stack) {
			super(stack);
			this.value = value;
			this.flags = data;
		}

		@Override
		public ExpressionNode process(Deserializer deserializer, ExpressionNode stack) throws IOException {
			// The next reference is written only when a next value was read, and then the children
			// are deserialized.
			if(value != null) {
				updateNext(value);
			}

			deserializeChildren(deserializer);

			return stack;
		}
	}

	// internal method
	@Override
	public void collectReferences(Set<Long> visited, Collection<PageNodeBase> newNodes) {
		SlotValue object;

		// The next value is passed to addReference before this node's own references are
		// collected. peekNextRef gives null when the 0x20 flag is set.
		object = peekNextRef();
		addReference(visited, newNodes, object);

		collectOwnReferences(visited, newNodes);
	}
}
