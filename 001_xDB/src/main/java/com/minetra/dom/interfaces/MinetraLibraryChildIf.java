package com.minetra.dom.interfaces;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraObjectIf;
import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.versioning.interfaces.MinetraVersionSpaceIf;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Date;

/**
 * A child of a library: a library, a document or a blob.
 */
public interface MinetraLibraryChildIf extends MinetraNodeIf, MinetraObjectIf
{
    MinetraLibraryChildIf getNextSibling();

    /**
     * Returns the library this child is in, or null for the root library.
     */
    MinetraLibraryIf getOwnerLibrary();

    String getName();

    void setName(String name);

    /**
     * Returns the path from the root library, for example "/a/b".
     */
    String getFullPath();

    long getId();

    Date getLastModified();

    MinetraMetadataMapIf getMetadata();

    MinetraAuthorityIf getAuthority();

    /**
     * Returns whether this child is locked together with its library.
     */
    boolean locksWithParent();

    /**
     * Puts this child under version control.
     */
    void makeVersionable();

    /**
     * Returns the versions of this child, or null if it is not versionable.
     */
    MinetraVersionSpaceIf getVersionSpace();

    /**
     * Writes this child and everything below it in the serialized form that
     * <code>MinetraLibraryIf.deserialize</code> reads.
     */
    void serialize(OutputStream out) throws IOException;

    /**
     * Writes this child as XML, indented if <code>pretty</code> is set.
     */
    void toXml(Writer writer, boolean pretty) throws IOException;

    /**
     * Runs an XQuery with this child as its context.
     */
    IterableIterator<? extends MinetraXQueryValueIf> executeXQuery(String query);

    /**
     * Returns an adder that adds and rebuilds the indexes of this child in one pass.
     */
    MinetraIndexAdderIf getIndexAdder();

    IterableIterator<? extends MinetraLocationIf> executeFullPathXPointerQuery(String query);

    /**
     * Returns the number of pages this child takes up.
     */
    long getStoragePages();
}
