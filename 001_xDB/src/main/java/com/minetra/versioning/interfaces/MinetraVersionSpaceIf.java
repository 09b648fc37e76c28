package com.minetra.versioning.interfaces;

/**
 * The versions and branches of a versionable library child.
 *
 * @see MinetraVersionIf#getVersionSpace()
 */
public interface MinetraVersionSpaceIf
{
   /**
    * Returns the main branch, whose head is the versionable library child.
    */
    MinetraBranchIf getRootBranch();

   /**
    * Returns the version with the given identifier or label (a label of a
    * branch gives its newest version), or null if there is none.
    */
    MinetraVersionIf getVersion(String idOrLabel);
}
