/*
 * Adds a root page id, stored in 6 bytes at offset 24 after the inherited page id, and turns the
 * three-argument redo into a final no-op.
 */
package xDB.core;

public abstract class AbstractRootPageRedo extends AbstractPageRedo {

    public static long getRootPage(byte[] record) {
        return Page.readLong6(record, 24);
    }

    public static void setRootPage(byte[] record, long rootpage) {
        Page.writeLong6(record, 24, rootpage);
    }

    @Override
    public final void redo(Session session, byte[] record, long prevLSN) {
    }

}
