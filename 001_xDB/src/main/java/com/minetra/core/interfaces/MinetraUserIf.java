package com.minetra.core.interfaces;

/**
 * A user of a database.
 */
public interface MinetraUserIf extends MinetraObjectIf
{
    String getName();
}
