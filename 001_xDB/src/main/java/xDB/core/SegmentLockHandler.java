package xDB.core;

import com.minetra.core.interfaces.MinetraSegmentIf.SegmentState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Per-session record of the segments that a transaction marks as detach points or as detached.
 * A subclass applies or drops the record when the session's transaction ends (commit, abort,
 * downgrade, releaseLocks, unlockSession); it gets the map from state to segment ids with
 * {@link #getSegmentMap}, which holds both states once anything is marked, or null.
 * SegmentManager and SegmentDetachManager use different names for the same calls.
 */
public abstract class SegmentLockHandler {

    private final Map<Session2, Map<SegmentState, Collection<String>>> sessions =
            Collections.synchronizedMap(new WeakHashMap<Session2, Map<SegmentState, Collection<String>>>());

    /** The handlers (SegmentManager, SegmentDetachManager): a session's commit and rollback call them. */
    private static final List<SegmentLockHandler> HANDLERS =
            new CopyOnWriteArrayList<SegmentLockHandler>();

    protected SegmentLockHandler() {
        HANDLERS.add(this);
    }

    /** Applies the segment states a transaction marked; it is about to commit. */
    static void commitAll(Session2 session) {
        for (SegmentLockHandler handler : HANDLERS) {
            handler.commit(session);
            handler.releaseLocks(session, true);
        }
    }

    /** Drops the segment states a transaction marked; it rolls back. */
    static void abortAll(Session2 session) {
        for (SegmentLockHandler handler : HANDLERS) {
            handler.abort(session);
            handler.clearSegmentMap(session);
        }
    }

    public Map<SegmentState, Collection<String>> getSegmentMap(Session2 session) {
        return sessions.get(session);
    }

    public void clearSegmentMap(Session2 session) {
        sessions.remove(session);
    }

    public void clearSegmentStates(Session2 session) {
        clearSegmentMap(session);
    }

    public void doMarkSegment(boolean isDetachPoint, String segmentId, Session2 session) {
        doMarkSegments(isDetachPoint, Collections.singleton(segmentId), session);
    }

    public synchronized void doMarkSegments(boolean isDetachPoint, Collection<String> segmentIds, Session2 session) {
        Map<SegmentState, Collection<String>> map = sessions.get(session);
        if (map == null) {
            map = new EnumMap<SegmentState, Collection<String>>(SegmentState.class);
            map.put(SegmentState.DETACH_POINT, new ArrayList<String>());
            map.put(SegmentState.DETACHED, new ArrayList<String>());
            sessions.put(session, map);
        }
        map.get(stateOf(isDetachPoint)).addAll(segmentIds);
    }

    /** Whether the segment is marked with the state (detach point or detached). */
    public boolean doCheckSegment(boolean isDetachPoint, String segmentId, Session2 session) {
        Map<SegmentState, Collection<String>> map = sessions.get(session);
        return map != null && map.get(stateOf(isDetachPoint)).contains(segmentId);
    }

    /** Whether the segment is marked at all. */
    public boolean doIsDetachable(String segmentId, Session2 session) {
        return doIsDetachPoint(segmentId, session) || doIsDetached(segmentId, session);
    }

    public boolean doIsDetached(String segmentId, Session2 session) {
        return doCheckSegment(false, segmentId, session);
    }

    public boolean doIsDetachPoint(String segmentId, Session2 session) {
        return doCheckSegment(true, segmentId, session);
    }

    public void setState(boolean isDetachPoint, String segmentId, Session2 session) {
        doMarkSegment(isDetachPoint, segmentId, session);
    }

    public void setStates(boolean isDetachPoint, Collection<String> segmentIds, Session2 session) {
        doMarkSegments(isDetachPoint, segmentIds, session);
    }

    public boolean hasState(boolean isDetachPoint, String segmentId, Session2 session) {
        return doCheckSegment(isDetachPoint, segmentId, session);
    }

    public boolean isMarked(String segmentId, Session2 session) {
        return doIsDetachable(segmentId, session);
    }

    public void downgrade(Session2 session, boolean downgradeLocks) {
    }

    public void commit(Session2 session) {
    }

    public void abort(Session2 session) {
    }

    public void releaseLocks(Session2 session, boolean commitChecks) {
    }

    public void unlockSession(Session2 session) {
    }

    private static SegmentState stateOf(boolean isDetachPoint) {
        return isDetachPoint ? SegmentState.DETACH_POINT : SegmentState.DETACHED;
    }
}
