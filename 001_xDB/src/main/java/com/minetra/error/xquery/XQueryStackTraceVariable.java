package com.minetra.error.xquery;

import javax.xml.namespace.QName;

/**
 * A variable of a function call in an XQuery stack trace, with its value as a debug string.
 */
public class XQueryStackTraceVariable
{
    private final QName name;
    private final String value;

    public XQueryStackTraceVariable(QName name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public QName getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return "$" + name + " = " + value;
    }
}
