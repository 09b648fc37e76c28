package xDB.core;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

/**
 * A library child (library, document or blob) as the query side and the library indexes see it;
 * also an item of a query's result (minetra:version).
 */
public interface ContextNode extends MinetraLibraryChildIf, Item {

    long getId();

    /** The first child, a node and an item (DomNodeBase's). */
    DomNodeBase getFirstChild();

    /** The next child of the library, a library child and an item (StoredNode's). */
    ContextNode getNextSibling();

    Session2 getInternalSession();

    /** The owner page of the child's storage. */
    long getStorageId();

    LibraryNode getOwnerLibrary();

    /** The child itself if it is a document, else null. */
    DocumentNode getDocument();

    boolean isReadable();

    /** The text of the child: a document's string value (a blob's contents). */
    String asString();
}
