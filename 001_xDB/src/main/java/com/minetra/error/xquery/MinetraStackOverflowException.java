package com.minetra.error.xquery;

/**
 * Thrown when the evaluation of a query, usually a recursive function, overflows the stack.
 */
public class MinetraStackOverflowException extends MinetraXQueryException
{
    private static final long serialVersionUID = 1L;

    public MinetraStackOverflowException(XQueryStackTraceElement location, Throwable cause, String message)
    {
        super(location, null, cause, message);
    }

    public MinetraStackOverflowException(XQueryStackTraceElement location, Throwable cause, String w3cCode, String message)
    {
        super(location, w3cCode, cause, message);
    }
}
