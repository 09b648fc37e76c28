package com.minetra.anttasks.librarytasks;

import com.minetra.anttasks.util.LibraryChildUtils;
import com.minetra.dom.interfaces.MinetraLibraryIf;

/**
 * A library task that creates the libraries it is given when they do not exist yet.
 */
public abstract class NewLibraryTask extends LibraryTask {
    @Override
    protected MinetraLibraryIf getLibrary(String path) {
        return LibraryChildUtils.createLibraries(path, getDatabase().getRoot());
    }
}
