package com.minetra.error.xquery;

/**
 * Thrown when the security policy does not allow what a query tries.
 *
 * @see com.minetra.query.interfaces.MinetraXQueryPolicyIf
 */
public class MinetraXQuerySecurityException extends MinetraXQueryException
{
    private static final long serialVersionUID = 1L;

    public MinetraXQuerySecurityException(XQueryStackTraceElement location, String message)
    {
        super(location, null, null, message);
    }

    public MinetraXQuerySecurityException(XQueryStackTraceElement location, String w3cCode, String message)
    {
        super(location, w3cCode, null, message);
    }
}
