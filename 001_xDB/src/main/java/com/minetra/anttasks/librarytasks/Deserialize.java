package com.minetra.anttasks.librarytasks;

import com.minetra.anttasks.MinetraTask;
import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.types.Library;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Deserialize a library.
 *
 * <p>This task parses a serialized representation of a library and appends the resulting librarychild to the first library
 * defined in this object, or deserializes it as the root library of the database if no library is defined.
 */
public class Deserialize extends MinetraTask {
    private String file;

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    @Override
    public void minetraExecute(Database database) {
        require(getFile(), "file");
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            Vector<Library> libraries = database.getLibraries();
            // With no nested library, the stream becomes the root library of the database.
            // Otherwise only the first listed library receives it and any others are ignored.
            if (libraries.isEmpty()) {
                MinetraDatabaseIf db = getDatabase();
                log(20509, getDatabase().getName());
                db.deserializeRootLibrary(input);
            } else {
                String path = libraries.get(0).getPath();
                log(20508, path);
                MinetraLibraryChildIf lc = getLibraryFromPath(path);
                // The path must name a library. Any other library child fails this cast with a
                // ClassCastException.
                MinetraLibraryIf lib = (MinetraLibraryIf) lc;
                MinetraLibraryChildIf child = lib.deserialize(input);
                // The deserialized child is appended after the existing children of the target
                // library.
                lib.appendChild(child);
            }
        } catch (IOException ioe) {
            handleException(ioe);
        }
    }

}
