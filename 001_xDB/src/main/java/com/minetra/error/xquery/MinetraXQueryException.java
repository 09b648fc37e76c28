package com.minetra.error.xquery;

import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An error of a query. It carries the W3C error code (for example "XPTY0004"), the message, and
 * an XQuery stack trace: the place the error was raised, followed by the frames of the function
 * calls it left.
 */
public class MinetraXQueryException extends MinetraException
{
    private static final long serialVersionUID = 1L;

    /** The error code every query error carries. */
    public static final int QUERY_ERROR = 3800;

    private final String w3cCode;
    private final String message;
    private final List<XQueryStackTraceElement> xqueryStackTrace = new ArrayList<XQueryStackTraceElement>();

    public MinetraXQueryException(XQueryStackTraceElement location, String w3cCode, Throwable cause, String message)
    {
        super(QUERY_ERROR, cause, message);
        this.w3cCode = w3cCode;
        this.message = message;
        if (location != null)
            xqueryStackTrace.add(location);
    }

    /**
     * Returns the W3C error code, or null.
     */
    public String getW3CCode()
    {
        return w3cCode;
    }

    /**
     * Returns the message as given, without the code.
     */
    @Override
    public String getMessage()
    {
        if (message == null && getCause() != null)
            return getCause().getMessage();
        return message;
    }

    public void addStackTraceElement(XQueryStackTraceElement element)
    {
        xqueryStackTrace.add(element);
    }

    public List<XQueryStackTraceElement> getXQueryStackTrace()
    {
        return Collections.unmodifiableList(xqueryStackTrace);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(getClass().getName()).append(": ");
        if (w3cCode != null)
            sb.append(w3cCode).append(": ");
        sb.append(getMessage());
        for (XQueryStackTraceElement element : xqueryStackTrace)
            sb.append("\n    at ").append(element);
        return sb.toString();
    }
}
