/*
 * Slotted node that stores a MinetraVersion2. create allocates a node for a document and writes
 * the version into it, getNode and getVersion read the slot record or the version back, and
 * setNode copies from a node that must be a SlottedVersionNode.
 */
package xDB.core;

/** Slotted node holding a version. */
public final class SlottedVersionNode extends SlottedNode {

    public SlottedVersionNode(Page page, int slot) {
    	super(page, slot);
    }

    /** Create a version node for this document and given version. */
    public static SlottedVersionNode create(ContextNode doc, MinetraVersion2 version) {
    	SlottedVersionNode versionRequest = SlottedVersionNode.allocate(doc);
    	versionRequest.setVersion(version);
    	return versionRequest;
    }
    
    @Override
    public SlotRecord<MinetraVersion2> getNode() {
    	return readSlotRecord();
    }

    @Override
    public void setNode(SlotRecord<MinetraVersion2> versionNode) {
    	copyFrom((SlottedVersionNode) versionNode);
    }

    @Override
    public MinetraVersion2 getVersion() {
    	return (MinetraVersion2) readVersion();
    }
    
}
