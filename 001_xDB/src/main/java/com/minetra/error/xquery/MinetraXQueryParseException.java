package com.minetra.error.xquery;

/**
 * A static error found while a query or module is parsed and compiled.
 */
public class MinetraXQueryParseException extends MinetraXQueryException
{
    private static final long serialVersionUID = 1L;

    public MinetraXQueryParseException(XQueryStackTraceElement location, String w3cCode, String message)
    {
        super(location, w3cCode, null, message);
    }

    public MinetraXQueryParseException(XQueryStackTraceElement location, String w3cCode, Throwable cause, String message)
    {
        super(location, w3cCode, cause, message);
    }
}
