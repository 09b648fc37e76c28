package xDB.core;

import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;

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

    /* the index lists of library children (StoredNode) */

    /** The child's index list. */
    IndexCollection getIndexList();

    /** The child's index list, or null while it has no index. */
    IndexCollection findIndexList();

    MinetraIndexAdderIf getIndexAdder();

    IndexNode getFirstIndexNode();

    void removeIndexNode(IndexNode node);

    /** Checks that an index may be removed from the child's list. */
    void checkIndex(MinetraIndexIf index);

    /** Brackets the creation of indexes. */
    void beginIndexUpdate();

    void endIndexUpdate();

    /** The child if it is a library, else the library it is in. */
    LibraryNode getCurrentLibrary();
}
