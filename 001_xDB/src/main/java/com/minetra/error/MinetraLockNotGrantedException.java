package com.minetra.error;

import java.util.Map;

/**
 * Thrown when a lock is not granted within the session's wait time, or the wait is interrupted.
 * The detail names the page and the sessions that hold its lock.
 */
public class MinetraLockNotGrantedException extends MinetraException
{
    private static final long serialVersionUID = 1L;

    static final int DEADLOCK = 101;
    static final int LOCK_NOT_GRANTED = 103;

    public MinetraLockNotGrantedException(long pageId, Map<Long, StackTraceElement[]> owners)
    {
        super(LOCK_NOT_GRANTED, describe(pageId, owners));
    }

    public MinetraLockNotGrantedException(long pageId, Map<Long, StackTraceElement[]> owners, Throwable cause)
    {
        super(LOCK_NOT_GRANTED, cause, describe(pageId, owners));
    }

    static String describe(long pageId, Map<Long, StackTraceElement[]> owners)
    {
        StringBuilder sb = new StringBuilder("page ").append(Long.toHexString(pageId));
        if (owners != null && !owners.isEmpty())
        {
            sb.append(", held by session");
            for (Map.Entry<Long, StackTraceElement[]> owner : owners.entrySet())
            {
                sb.append(' ').append(owner.getKey());
                StackTraceElement[] trace = owner.getValue();
                if (trace != null && trace.length > 0)
                    sb.append(" (at ").append(trace[0]).append(')');
            }
        }
        return sb.toString();
    }
}
