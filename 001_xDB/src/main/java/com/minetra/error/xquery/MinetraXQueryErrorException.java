package com.minetra.error.xquery;

/**
 * A dynamic error of a query, including those raised with fn:error.
 */
public class MinetraXQueryErrorException extends MinetraXQueryException
{
    private static final long serialVersionUID = 1L;

    public MinetraXQueryErrorException(XQueryStackTraceElement location, String w3cCode, String message)
    {
        super(location, w3cCode, null, message);
    }

    public MinetraXQueryErrorException(XQueryStackTraceElement location, String w3cCode, Throwable cause, String message)
    {
        super(location, w3cCode, cause, message);
    }
}
