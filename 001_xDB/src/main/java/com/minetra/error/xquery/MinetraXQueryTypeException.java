/*
 * Reports a query type error with its place and W3C code, but never with a cause.
 */
package com.minetra.error.xquery;

/**
 * A type error of a query.
 */
public class MinetraXQueryTypeException extends MinetraXQueryException
{
    private static final long serialVersionUID = 1L;

    public MinetraXQueryTypeException(XQueryStackTraceElement location, String w3cCode, String message)
    {
        super(location, w3cCode, null, message);
    }
}
