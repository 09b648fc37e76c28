package com.minetra.query.interfaces;

import java.util.Iterator;

/**
 * A function written in Java that a query calls, either as an external function set with
 * <code>MinetraXQueryCompilerIf.setFunction</code> or through <code>minetra:java</code>.
 */
public interface MinetraXQueryExtensionFunctionIf
{
    /**
     * Called with one iterator per argument of the call. The values returned become the result
     * sequence; they are converted like the values of external variables.
     */
    Object[] call(Iterator<? extends MinetraXQueryValueIf>[] args);
}
