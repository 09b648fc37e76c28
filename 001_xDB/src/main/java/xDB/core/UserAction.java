package xDB.core;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The work of the commands that act on a database for the user.
 */
public class UserAction {

    /**
     * Writes the serialized form of a library (as the Deserialize task reads it back) to a file,
     * or to standard output when no file is given. An existing file is only replaced with
     * overwrite.
     */
    public void backupLibrary(MinetraSessionIf session, String libraryPath, String file, boolean overwrite)
            throws CommandException {
        MinetraLibraryIf root = session.getDatabase().getRoot();
        MinetraLibraryChildIf library = "/".equals(libraryPath) ? root : root.getByPath(libraryPath);
        if (!(library instanceof MinetraLibraryIf))
            throw new CommandException(libraryPath + " is not a library");
        if (file != null && new File(file).exists() && !overwrite)
            throw new CommandException(file + " exists (use --overwrite to replace it)");
        try {
            // Standard output is flushed, but not closed.
            OutputStream out = new BufferedOutputStream(file == null
                    ? new FileOutputStream(FileDescriptor.out) : new FileOutputStream(file));
            try {
                library.serialize(out);
                out.flush();
            } finally {
                if (file != null)
                    out.close();
            }
        } catch (IOException e) {
            throw new CommandException("Cannot write " + (file == null ? "the backup" : file) + ": " + e.getMessage());
        }
    }
}
