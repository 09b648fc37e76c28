package com.minetra.core.interfaces;

/**
 * Options for deserializing a library.
 */
public interface MinetraDeserializeOptionsIf
{
    /**
     * The memory the index adder may use while the indexes of the deserialized library are built.
     */
    long getIndexAdderMaxBytesUsed();

    void setIndexAdderMaxBytesUsed(long maxBytesUsed);
}
