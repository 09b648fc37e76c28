package com.minetra.core.interfaces;

/**
 * A segment: a part of a database stored in its own files.
 */
public interface MinetraSegmentIf
{
    /**
     * The state of a segment.
     */
    enum SegmentState
    {
        READ_WRITE, READ_ONLY, DETACH_POINT, DETACHED
    }

    /**
     * Whether a segment holds detachable libraries.
     */
    enum SegmentUsage
    {
        DETACHABLE, NON_DETACHABLE, UNUSED
    }

    String getId();

    SegmentState getState();

    SegmentUsage getUsage();
}
