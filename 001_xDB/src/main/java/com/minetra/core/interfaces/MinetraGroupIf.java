package com.minetra.core.interfaces;

/**
 * A group of users of a database.
 */
public interface MinetraGroupIf extends MinetraObjectIf
{
    String getName();

    int getId();

    boolean isMember(MinetraUserIf user);

    void removeMember(String userName);

    /**
     * Removes the group from the database.
     */
    void remove();
}
