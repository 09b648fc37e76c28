package com.minetra.core.interfaces;

/**
 * An object that belongs to a session.
 */
public interface MinetraObjectIf
{
    /**
     * Returns the session this object was obtained in.
     */
    MinetraSessionIf getSession();
}
