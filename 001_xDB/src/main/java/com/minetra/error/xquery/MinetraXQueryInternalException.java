package com.minetra.error.xquery;

/**
 * An error in the query engine itself; it has no W3C code.
 */
public class MinetraXQueryInternalException extends MinetraXQueryException
{
    private static final long serialVersionUID = 1L;

    public MinetraXQueryInternalException(String message)
    {
        super(null, null, null, message);
    }

    public MinetraXQueryInternalException(XQueryStackTraceElement location, String message)
    {
        super(location, null, null, message);
    }
}
