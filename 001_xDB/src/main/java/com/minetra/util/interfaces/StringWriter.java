/*
 * Collects every written character in one StringBuilder and returns the text from toString; flush
 * and close do nothing, so the text can still be read, and more can be written, after close.
 */
package com.minetra.util.interfaces;

import java.io.Writer;

/**
 * A writer that collects characters in a string, like java.io.StringWriter but without
 * synchronisation.
 */
public class StringWriter extends Writer
{
    private final StringBuilder buffer = new StringBuilder();

    @Override
    public void write(char[] cbuf, int off, int len)
    {
        buffer.append(cbuf, off, len);
    }

    @Override
    public void write(int c)
    {
        buffer.append((char) c);
    }

    @Override
    public void write(String str, int off, int len)
    {
        // StringBuilder.append takes start and end indices, hence off + len as the end.
        buffer.append(str, off, off + len);
    }

    @Override
    public void flush()
    {
    }

    @Override
    public void close()
    {
    }

    @Override
    public String toString()
    {
        return buffer.toString();
    }
}
