package xDB.core;

import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * A slot record in a singly linked list of labels (LabelNode), and the base of SlotValue2. Its
 * record is a flag byte, the difference to the next node's address (0: none) and the difference
 * to the label's address. SlotValue2 keeps a record of its own and overrides the accessors.
 */
public abstract class SlotNode extends SlotRecord<Label> {

    public SlotNode(Page page, int slot) {
        super(page, slot);
    }

    public long getPosition() {
        return getAddress();
    }

    /** Allocates an empty label node in the storage of the library child. */
    public static LabelNode allocate(ContextNode owner) {
        Session2 session = owner.getInternalSession();
        long address = allocateSlot(session, owner.getStorageId(), 3);
        return new LabelNode(session.getPage(pageIdOf(address)), slotAt(address));
    }

    /** Offset of field i (0 next, 1 label) in the record, whose page data is given. */
    private int fieldAt(byte[] data, int i) {
        int start = recordStart(data, getSlot()) + 1;
        return i == 0 ? start : start + varLength(data, start);
    }

    private long readRef(int i) {
        checkReadable();
        byte[] data = getSlotPage().getData();
        long d = readVarLong(data, fieldAt(data, i));
        return d == 0L ? 0L : getAddress() + decodeDiff(d);
    }

    private void writeRef(int i, long address) {
        checkWritable();
        Page page = getSlotPage();
        byte[] data = page.getWritableData();
        int off = fieldAt(data, i);
        long d = address == 0L ? 0L : encodeDiff(address - getAddress());
        int old = varLength(data, off), len = encodedLength(d);
        if (len < old)
            removeBytes(data, getSlot(), off, old - len);
        else if (len > old && insertBytes(data, getSlot(), off, len - old))
            throw new MinetraException(104, "Label node " + getAddress() + " moved");
        writeVarLong(data, off, d);
    }

    /** The next node of the list, typed as the caller needs it. */
    @SuppressWarnings("unchecked")
    public <N> N getNext() {
        long next = readRef(0);
        return next == 0L ? null : (N) new LabelNode(pageAt(next), slotAt(next));
    }

    public void setNext(SlotRecord<Label> next) {
        writeRef(0, next == null ? 0L : next.getAddress());
    }

    public void setNext(LabelNode next) {
        setNext((SlotRecord<Label>) next);
    }

    public Label getLabel() {
        long label = readRef(1);
        return label == 0L ? null : new Label(pageAt(label), slotAt(label));
    }

    public void setLabel(Label label) {
        writeRef(1, label == null ? 0L : label.getAddress());
    }

    public SlotRecord<Label> getNextRecord() {
        return getNext();
    }

    public void setNextRecord(SlotRecord<Label> next) {
        setNext(next);
    }

    public Label getValue() {
        return getLabel();
    }

    /** The key type of the record; 0 when it has none. */
    public int getKeyType() {
        return 0;
    }

    /** The same node as seen by another session. */
    public SlotNode cloneFor(Session2 session) {
        Page page = getSlotPage();
        page.flushIfDirty();
        return new LabelNode(session.loadPage(page.getPageId()), getSlot());
    }

    @Override
    public PageNodeBase copyTo(Session2 session) {
        return cloneFor(session);
    }

    public SerializerStack serializeTo(Serializer out, SerializerStack stack) throws IOException {
        return super.serialize(out, stack);
    }

    public ExpressionNode deserializeFrom(Deserializer in, ExpressionNode stack) throws IOException {
        return super.deserialize(in, stack);
    }

    @Override
    public SerializerStack serialize(Serializer out, SerializerStack stack) throws IOException {
        return serializeTo(out, stack);
    }

    @Override
    public ExpressionNode deserialize(Deserializer in, ExpressionNode stack) throws IOException {
        return deserializeFrom(in, stack);
    }
}
