package xDB.core;

import java.io.IOException;

/**
 * The parts of a serialized blob that follow its contents (format version 1 on): its description.
 * An instance is the tree a VersionCursor keeps its list of versions in: the storage its records
 * go to and the record whose first field holds the address of the list's first record.
 */
public final class BlobSerializer {

    private final ContextNode storage;

    private final PageNodeBase root;

    BlobSerializer(ContextNode storage, PageNodeBase root) {
        this.storage = storage;
        this.root = root;
    }

    public ContextNode getStorage() {
        return storage;
    }

    @SuppressWarnings("unchecked")
    public SlotRecord<Version> getRootNode() {
        long address = MinetraVersion2.get(root, 0);
        return address == 0L ? null : (SlotRecord<Version>) (SlotRecord<?>) new SlottedVersionNode(root.pageAt(address),
                PageNodeBase.slotAt(address));
    }

    public void setRootNode(SlottedVersionNode node) {
        MinetraVersion2.set(root, 0, node == null ? 0L : node.getAddress());
    }

    public static void writeExtras(Serializer serializer, BlobNode blob) throws IOException {
        serializer.writeString(blob.getDescription());
    }

    public static void readExtras(Deserializer deserializer, BlobNode blob) throws IOException {
        blob.setDescription(deserializer.readString());
    }
}
