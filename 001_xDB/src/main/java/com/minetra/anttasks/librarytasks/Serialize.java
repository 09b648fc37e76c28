package com.minetra.anttasks.librarytasks;

import com.minetra.anttasks.MinetraTask;
import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.types.Library;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Serialize a library.
 *
 * <p>This task writes a serialized representation of the first library defined in this object, or
 * the root library of the database if there is no such library, to a file.
 */
public class Serialize extends MinetraTask {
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
        Vector<Library> libraries = database.getLibraries();
        String path;
        // With no nested library, the root "/" is serialized. Otherwise only the first listed
        // library is used.
        if (libraries.isEmpty()) {
            path = "/";
        } else {
            path = libraries.get(0).getPath();
        }
        // This lookup is outside the try block, so its failures do not go through handleException
        // with the file name.
        MinetraLibraryChildIf lc = getLibraryFromPath(path);
        try {
            log(20507, path);
            // FileOutputStream truncates an existing file of this name.
            try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                lc.serialize(out);
            }
        } catch (IOException ioe) {
            handleException(ioe, file);
        }
    }
}
