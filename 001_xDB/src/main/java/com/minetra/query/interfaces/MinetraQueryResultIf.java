package com.minetra.query.interfaces;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;

/**
 * The result of an XPath 1.0 or XPointer query: a string, boolean, number or location set.
 */
public interface MinetraQueryResultIf
{
    /**
     * Returns the type of the result.
     */
    short getType();

    String getStringValue();

    boolean getBooleanValue();

    double getNumberValue();

    MinetraLocationIteratorIf getLocationSetValue();
}
