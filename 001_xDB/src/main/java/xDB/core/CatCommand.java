/*
 * Prints each target of the cat shell command to standard output, in iteration order. Documents
 * are serialized as XML plus a newline and blobs are copied byte for byte. A library target aborts
 * with a CommandException, so earlier targets are already printed; other node types print nothing.
 */
package xDB.core;

import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.util.interfaces.IterableIterator;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;

/**
 * Implements the cat built-in shell command.
 */
public class CatCommand extends PathCommand {
    public CatCommand() {
        super("prints a file", false, false);
    }

    @Override
    public String getCommandName() {
        return "cat";
    }

    @Override
    public void process(Command.CommandContext context, IterableIterator<MinetraLibraryChildIf> targets) throws Exception {
        for (MinetraLibraryChildIf target : targets) {
            switch (target.getNodeType()) {      
            case 9: // document
                OutputStreamWriter writer = new OutputStreamWriter(System.out);
                try {
                    // The finally flush writes out buffered characters even if serialization fails
                    // part way; the writer is never closed.
                    target.toXml(writer, true);
                } finally {
                    writer.flush();
                }
                System.out.println();
                break;
            case 201: // library
                throw new CommandException(target.getFullPath() + " is a library");
            case 203: // blob
                MinetraBlobNodeIf blob = (MinetraBlobNodeIf)target;
                InputStream reader = blob.getContents();
                byte[] buffer = new byte[4096];
                FileOutputStream out = new FileOutputStream(FileDescriptor.out);
                try {
                    int count;
                    // Copies in 4096-byte chunks until read returns -1 at end of stream, writing
                    // only count bytes so a short last read adds no stale bytes.
                    while( (count = reader.read(buffer)) != -1)
                        out.write(buffer, 0, count);
                } finally {
                    // The nested finally closes the blob stream even if flushing standard output
                    // throws.
                    try {
                        out.flush();
                    } finally {
                        reader.close();
                    }
                }
                break;
            }
        }
    }
}
