package com.minetra.dom.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A blob: binary content stored in a library.
 */
public interface MinetraBlobNodeIf extends MinetraLibraryChildIf
{
    InputStream getContents();

    /**
     * Returns the size of the contents in bytes.
     */
    long getSize();

    /**
     * Replaces the contents with the bytes read from the stream.
     */
    void setContents(InputStream in) throws IOException;

    /**
     * Returns a stream that replaces the contents with what is written to it.
     */
    OutputStream setContents();

    void writeTo(OutputStream out) throws IOException;
}
