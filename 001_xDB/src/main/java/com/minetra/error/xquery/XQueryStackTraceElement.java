package com.minetra.error.xquery;

import javax.xml.namespace.QName;

/**
 * A place in a query: the module, line and column, and, for a frame of a function call, the
 * function and its variables. The query compiler's expression information is one, so it can be
 * handed to resolvers and exceptions as the place of an expression.
 */
public class XQueryStackTraceElement
{
    private final String moduleURI;
    private final int lineNumber;
    private final int columnNumber;
    private final QName functionName;
    private final XQueryStackTraceVariable[] variables;

    public XQueryStackTraceElement(String moduleURI, int lineNumber, int columnNumber, QName functionName,
            XQueryStackTraceVariable[] variables)
    {
        this.moduleURI = moduleURI;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
        this.functionName = functionName;
        this.variables = variables;
    }

    /**
     * Returns the URI of the module, or null for the main module.
     */
    public String getModuleURI()
    {
        return moduleURI;
    }

    public int getLineNumber()
    {
        return lineNumber;
    }

    public int getColumnNumber()
    {
        return columnNumber;
    }

    /**
     * Returns the function of the frame, or null outside a function.
     */
    public QName getFunctionName()
    {
        return functionName;
    }

    /**
     * Returns the variables of the frame, or null.
     */
    public XQueryStackTraceVariable[] getVariables()
    {
        return variables;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        if (getFunctionName() != null)
            sb.append(getFunctionName()).append(' ');
        sb.append('(').append(getModuleURI() == null ? "query" : getModuleURI());
        sb.append(':').append(getLineNumber()).append(':').append(getColumnNumber()).append(')');
        XQueryStackTraceVariable[] vars = getVariables();
        if (vars != null)
        {
            for (XQueryStackTraceVariable var : vars)
                sb.append(' ').append(var);
        }
        return sb.toString();
    }
}
