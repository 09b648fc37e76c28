package xDB.core;

/**
 * A library child as the storage of the records that belong to it: every page of a library child
 * is owned by its first page, whose slot 0 holds the child.
 */
public interface Context {

    /** The library child whose record is at the slot. */
    static Context contextOf(Page page, int slot) {
        return (Context) NodeRegistry.load(page, slot);
    }

    Session2 getSession();

    Session2 getInternalSession();

    Segment getSegment();

    /** The owner page of the storage. */
    long getPageNumber();

    long getStorageId();

    int getOptions();
}
