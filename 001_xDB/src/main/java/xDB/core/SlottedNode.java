package xDB.core;

/**
 * A record in a list of versions: the address of the next record and of the version (8 bytes
 * each).
 */
@SuppressWarnings("rawtypes")
public abstract class SlottedNode extends SlotRecord {

    public SlottedNode(Page page, int slot) {
        super(page, slot);
    }

    /** Allocates an empty version record in the storage of the library child. */
    public static SlottedVersionNode allocate(ContextNode owner) {
        Session2 session = owner.getInternalSession();
        long address = allocateSlot(session, owner.getStorageId(), 16);
        return new SlottedVersionNode(session.getPage(pageIdOf(address)), slotAt(address));
    }

    private long read(int field) {
        checkReadable();
        return readLongField(field);
    }

    private void write(int field, long address) {
        checkWritable();
        writeLongField(field, address);
    }

    /** The next record of the list. */
    @SuppressWarnings("unchecked")
    public SlotRecord<MinetraVersion2> readSlotRecord() {
        long next = read(0);
        return next == 0L ? null : (SlotRecord) new SlottedVersionNode(pageAt(next), slotAt(next));
    }

    public PageNodeBase readVersion() {
        long version = read(1);
        return version == 0L ? null : new Version(pageAt(version), slotAt(version));
    }

    /** Links the given record as the next one. */
    public void copyFrom(SlottedVersionNode next) {
        write(0, next == null ? 0L : next.getAddress());
    }

    public void setVersion(MinetraVersion2 version) {
        write(1, version == null ? 0L : version.getAddress());
    }

    public abstract SlotRecord getNode();

    public abstract void setNode(SlotRecord<MinetraVersion2> node);

    public abstract MinetraVersion2 getVersion();

    @Override
    public Object getNext() {
        return getNode();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setNext(SlotRecord next) {
        setNode(next);
    }

    @Override
    public PageNodeBase getValue() {
        return getVersion();
    }
}
