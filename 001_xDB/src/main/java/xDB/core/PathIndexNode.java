package xDB.core;

import java.nio.charset.StandardCharsets;

/**
 * The stored path specification of a path value index: a record in the index's storage with the
 * specification's text.
 */
public final class PathIndexNode extends PageNodeBase {

    public PathIndexNode(Page page, int slot) {
        super(page, slot);
    }

    public static PathIndexNode create(Context context, PathSpec spec) {
        Session2 session = context.getInternalSession();
        long address = Cursor2.storeBytes(session, context.getStorageId(),
                spec.toString().getBytes(StandardCharsets.UTF_8));
        return new PathIndexNode(session.getPage(pageIdOf(address)), slotAt(address));
    }

    public PathSpec getSpec() {
        return PathSpec.parse(new String(Cursor2.readBytes(getSession(), getAddress()), StandardCharsets.UTF_8));
    }

    /** Makes the steps of the specification that starts at head with the factory. */
    public static <T extends PathStepBase<T>> T traverse(PathIndexNode head, SpecFactory<T> factory) {
        return head.getSpec().build(factory);
    }

    /** The specification is one record: there is no next one. */
    public PathIndexNode getNext() {
        return null;
    }

    public void free() {
        releaseSlot();
    }
}
