package com.minetra.dom.interfaces;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSSerializer;

/**
 * A library: a folder of documents, blobs and other libraries.
 */
public interface MinetraLibraryIf extends MinetraLibraryChildIf
{
    /**
     * Returns the child with the given name, or null.
     */
    MinetraLibraryChildIf get(String name);

    /**
     * Returns the child with the given id, or null.
     */
    MinetraLibraryChildIf get(long id);

    /**
     * Returns the library child at the given path, absolute or relative to this library, or null.
     */
    MinetraLibraryChildIf getByPath(String path);

    MinetraIndexListIf getIndexList();

    MinetraDatabaseIf getDatabase();

    /**
     * Returns whether queries over a parent library skip this library.
     */
    boolean getNonSearchable();

    /**
     * Creates an empty blob owned by this library; it still has to be appended.
     */
    MinetraBlobNodeIf createBlob();

    /**
     * Creates a library of the given name owned by this library; it still has to be appended.
     */
    MinetraLibraryIf createLibrary(String name);

    /**
     * Creates a parser whose documents are owned by this library.
     */
    LSParser createLSParser();

    LSSerializer createLSSerializer();

    LSOutput createLSOutput();

    /**
     * Reads a library child written by <code>MinetraLibraryChildIf.serialize</code>; it still has
     * to be appended.
     */
    MinetraLibraryChildIf deserialize(InputStream in) throws IOException;
}
