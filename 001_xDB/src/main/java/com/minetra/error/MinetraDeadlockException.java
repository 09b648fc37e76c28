package com.minetra.error;

import java.util.Map;

/**
 * Thrown to the session whose lock request would close a cycle of sessions waiting for each
 * other. The detail names the page and the sessions that hold its lock.
 */
public class MinetraDeadlockException extends MinetraException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param pageId the page whose lock was requested
     * @param owners the stack traces of the lock holders, by session id
     */
    public MinetraDeadlockException(long pageId, Map<Long, StackTraceElement[]> owners)
    {
        super(MinetraLockNotGrantedException.DEADLOCK, MinetraLockNotGrantedException.describe(pageId, owners));
    }
}
