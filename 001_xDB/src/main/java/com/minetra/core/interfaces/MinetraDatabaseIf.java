package com.minetra.core.interfaces;

import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.io.IOException;
import java.io.InputStream;

/**
 * A database of a federation.
 */
public interface MinetraDatabaseIf extends MinetraObjectIf
{
    String getName();

    /**
     * Returns the root library of the database.
     */
    MinetraLibraryIf getRoot();

    /**
     * Replaces the root library with a library read from a serialized stream, as written by
     * <code>MinetraLibraryChildIf.serialize</code>.
     */
    void deserializeRootLibrary(InputStream in) throws IOException;
}
