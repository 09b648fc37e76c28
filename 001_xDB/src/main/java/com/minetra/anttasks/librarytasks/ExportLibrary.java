package com.minetra.anttasks.librarytasks;

import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.tools.ant.BuildException;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * Exports a library to a directory on the file system. The library contents are exported
 * recursively, so that the logical tree structure of the library is stored on disk. Empty
 * libraries are skipped unless prune is false. If a librarychild is a documentNode, it is
 * serialized into an XML document on disk with the same name as the documentNode. If a
 * librarychild is a binary BLOB, it's content is dumped into a file with the same name as the
 * binaryNode.
 */
public class ExportLibrary extends LibraryTask {
    private File destDir = new File(".");
    private boolean prune = true;

    public File getDestDir() {
        return destDir;
    }

    public void setDestDir(File destDir) {
        this.destDir = destDir;
    }

    public boolean isPrune() {
        return prune;
    }

    public void setPrune(boolean prune) {
        this.prune = prune;
    }

    @Override
    public void libraryExecute(MinetraLibraryIf library) {
        // The destination directory must already exist. Only the directories below it are created,
        // and a missing destination fails the build with message 20005.
        if (getDestDir().exists()) {
            try {
                // The canonical path is used only in the log message.
                log(20009, new String[]{library.getName(), destDir.getCanonicalPath()});
            } catch (IOException e) {
                handleException(e);
            }
            exportChild(getDestDir(), library);
        } else {
            throw new BuildException(
                    getResource(20005, new String[]{getResource("DIRECTORY"), getDestDir().toString()}));
        }
    }

    private void exportChild(File dir, MinetraLibraryChildIf libraryChild) {
        String separator = File.separator;
        if (libraryChild instanceof MinetraLibraryIf) {
            // A library with children becomes a directory named after it, and its children are
            // exported into it in sibling order.
            if (libraryChild.hasChildNodes()) {
                File newDir = new File(dir, libraryChild.getName());
                // An existing directory is reused, so exporting twice into the same destination
                // merges into it.
                if (!newDir.exists()) {
                    newDir.mkdir();
                }
                for (MinetraLibraryChildIf child = (MinetraLibraryChildIf) libraryChild.getFirstChild();
                     child != null; child = child.getNextSibling()) {
                    exportChild(newDir, child);
                }
            } else {
                // An empty library leaves no trace on disk unless prune is false.
                if (!isPrune()) {
                    File newDir = new File(dir, libraryChild.getName());
                    if (!newDir.exists()) {
                        newDir.mkdir();
                    }
                }
            }

        } else {
            FileOutputStream fo = null;
            try {
                // Each file is named after the library child. FileOutputStream truncates any
                // existing file of that name.
                String name = dir + separator + libraryChild.getName();
                fo = new FileOutputStream(name);
                if (libraryChild instanceof MinetraBlobNodeIf) {
                    InputStream in = ((MinetraBlobNodeIf) libraryChild).getContents();
                    try {
                        // a zero-length buffer would make read() return 0 forever
                        byte[] buffer = new byte[Math.max(1, (int) ((MinetraBlobNodeIf) libraryChild).getSize())];
                        int length;
                        while ((length = in.read(buffer)) != -1) {
                            fo.write(buffer, 0, length);
                        }
                    } finally {
                        in.close();
                    }

                } else {
                    // Every child that is neither a library nor a blob is serialized as XML.
                    // Pretty printing may add whitespace that the stored document does not
                    // contain.
                    LSSerializer writer = ((MinetraLibraryChildIf) libraryChild).getOwnerLibrary().createLSSerializer();
                    LSOutput output = ((MinetraLibraryChildIf) libraryChild).getOwnerLibrary().createLSOutput();
                    writer.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);
                    output.setByteStream(fo);
                    writer.write(libraryChild, output);

                }
                fo.close();
            } catch (Exception e) {
                handleException(e);
            } finally {
                if (fo != null) {
                    try {
                        fo.close();
                    } catch (IOException e) {
                        handleException(e);
                    }
                }
            }
        }
    }

}
