package com.minetra.index.interfaces;

/**
 * An index list that only queues the indexes to add and to rebuild, and builds them all in one
 * pass over the documents in {@link #doAddIndexes()}.
 */
public interface MinetraIndexAdderIf extends MinetraIndexListIf
{
    /**
     * Creates and builds the queued indexes, and rebuilds the queued existing ones.
     */
    void doAddIndexes();

    /**
     * Queues an existing index of the same library child to be rebuilt.
     */
    void rebuildIndex(MinetraIndexIf index);

    /**
     * The memory, in bytes, that building may use.
     */
    long getMaxBytesUsed();

    void setMaxBytesUsed(long maxBytesUsed);
}
