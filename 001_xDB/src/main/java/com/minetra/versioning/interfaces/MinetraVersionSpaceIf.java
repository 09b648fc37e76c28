package com.minetra.versioning.interfaces;

/**
 * The versions and branches of a versionable library child.
 *
 * @see MinetraVersionIf#getVersionSpace()
 */
public interface MinetraVersionSpaceIf
{
}
