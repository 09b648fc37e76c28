package com.minetra.anttasks.librarytasks;

import com.minetra.anttasks.MinetraTask;
import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.types.Library;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

/**
 * A task that works on each library named by a nested &lt;library&gt; element of the database,
 * or on the root library when there is none.
 */
public abstract class LibraryTask extends MinetraTask {
    @Override
    public void minetraExecute(Database database) {
        if (database.getLibraries().isEmpty())
            libraryExecute(getDatabase().getRoot());
        for (Library library : database.getLibraries())
            libraryExecute(getLibrary(library.getPath()));
    }

    /**
     * Returns the library at the path; fails the task when it is missing or not a library.
     */
    protected MinetraLibraryIf getLibrary(String path) {
        MinetraLibraryChildIf child = getLibraryFromPath(path);
        if (!(child instanceof MinetraLibraryIf))
            handleError(20004, path);
        return (MinetraLibraryIf) child;
    }

    public abstract void libraryExecute(MinetraLibraryIf library);
}
