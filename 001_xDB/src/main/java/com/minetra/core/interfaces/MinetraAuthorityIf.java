package com.minetra.core.interfaces;

/**
 * The access rights of the current user on an object.
 */
public interface MinetraAuthorityIf
{
    boolean isReadable();
}
