/*
 * Edits a version tree stored through a BlobSerializer: the root is read from and written to it,
 * appendVersion builds a slotted node in its storage and inserts it, and removals go to
 * deleteEntry.
 */
package xDB.core;

public final class VersionCursor extends VersionNodeBase<Version> {
    private final BlobSerializer versionTree;

    public VersionCursor(BlobSerializer versionTree) {
        this.versionTree = versionTree;
    }

    public void appendVersion(Version version) {
        SlottedVersionNode versionNode = SlottedVersionNode.create(versionTree.getStorage(), version);
        insertNode(versionNode);
    }

    public void removeVersion(Version version) {
        removeEntry(version);
    }

    @Override
    public SlotRecord<Version> getRoot() {
        return versionTree.getRootNode();
    }

    @Override
    public void setRoot(SlotRecord<Version> node) {
        // The cast means any root set here must be a SlottedVersionNode.
        versionTree.setRootNode((SlottedVersionNode) node);
    }

    @Override
    public void removeEntry(Version version) {
        deleteEntry(version);
    }
}
