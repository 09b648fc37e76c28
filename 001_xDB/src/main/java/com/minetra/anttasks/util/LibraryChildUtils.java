package com.minetra.anttasks.util;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;

/**
 * Helpers for library children.
 */
public final class LibraryChildUtils {
    private LibraryChildUtils() {
    }

    /**
     * Returns the library at the path, creating every library of the path that is missing. A path
     * that starts with '/' starts at the root library, any other at <code>base</code>; "." and
     * ".." steps are followed, empty steps are skipped.
     *
     * @throws MinetraException 100 if a step of the path is not a library
     */
    public static MinetraLibraryIf createLibraries(String path, MinetraLibraryIf base) {
        MinetraLibraryIf current = base;
        if (path.startsWith("/"))
            current = base.getDatabase().getRoot();
        for (String step : path.split("/")) {
            if (step.isEmpty() || step.equals("."))
                continue;
            if (step.equals("..")) {
                if (current.getOwnerLibrary() != null)
                    current = current.getOwnerLibrary();
                continue;
            }
            MinetraLibraryChildIf child = current.get(step);
            if (child == null) {
                MinetraLibraryIf library = current.createLibrary(step);
                current.appendChild(library);
                current = library;
            } else if (child instanceof MinetraLibraryIf) {
                current = (MinetraLibraryIf) child;
            } else {
                throw new MinetraException(100, child.getFullPath() + " is not a library");
            }
        }
        return current;
    }
}
