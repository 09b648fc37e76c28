/*
 * Singleton lock handler that tracks, per session, which segments are marked as detach points or
 * as detached, using the state map kept by SegmentLockHandler. detachSegments detaches both sets
 * and clears the map. Releasing or unlocking a session instead switches the indexes of
 * detach-point segments still in use back to READ_WRITE and clears the map without detaching
 * anything.
 */
package xDB.core;

import com.minetra.core.interfaces.MinetraSegmentIf;

import java.util.Collection;
import java.util.Map;

public class SegmentDetachManager extends SegmentLockHandler {

    /**
     * Created eagerly; every static helper forwards to this one object, so marks are shared by all
     * callers.
     */
    private static final SegmentDetachManager instance = new SegmentDetachManager();

    public static SegmentDetachManager getInstance() {
        return instance;
    }

    public static void setDetachState(boolean currentClusterDetachNode, String segmentID, Session2 session) {
        instance.setState(currentClusterDetachNode, segmentID, session);
    }

    public static void setDetachStates(boolean currentClusterDetachNode, Collection<String> segmentIDs, Session2 session) {
        instance.setStates(currentClusterDetachNode, segmentIDs, session);
    }

    public static boolean isDetachState(boolean currentClusterDetachNode, String segmentID, Session2 session) {
        return instance.hasState(currentClusterDetachNode, segmentID, session);
    }

    public static boolean isSegmentDetached(String segmentID, Session2 session) {
        return instance.isMarked(segmentID, session);
    }

    @Override
    public void releaseLocks(Session2 session, boolean commitChecks) {
        applyDetachPoints(session);
    }

    @Override
    public void unlockSession(Session2 session) {
        applyDetachPoints(session);
    }

    public void detachSegments(Session2 session) {
        // The raw Map cast treats the inherited map as state-keyed collections of segment IDs.
        Map<MinetraSegmentIf.SegmentState, Collection<String>> segmentMap = (Map) getSegmentMap(session);
        if (segmentMap != null) {
            Collection<String> detachPointSet = segmentMap.get(MinetraSegmentIf.SegmentState.DETACH_POINT);
            Collection<String> detachedSet = segmentMap.get(MinetraSegmentIf.SegmentState.DETACHED);
            // Detach points are detached with true and plain detached segments with false, detach
            // points first. Both collections are iterated without null checks, so the map must
            // hold an entry for each state.
            for (String detachPoint : detachPointSet) { // all detach points
                session.getDatabase().getSegment(detachPoint).detach(true);
            }
            for (String detached : detachedSet) { // all detached segments
                session.getDatabase().getSegment(detached).detach(false);
            }
            clearSegmentMap(session);
        }
        // Pending detach states are dropped even when the session had no map.
        session.pendingDetachStates = null;
    }

    private void applyDetachPoints(Session2 session) {
        Map<MinetraSegmentIf.SegmentState, Collection<String>> segmentMap = (Map) getSegmentMap(session);
        if (segmentMap == null)
            return;
        Collection<String> detachPointSet = segmentMap.get(MinetraSegmentIf.SegmentState.DETACH_POINT);
        for (String detachPoint : detachPointSet) { // all detach points
            // Unused segments are skipped. For the rest, every index on the segment's root library
            // is set to READ_WRITE, and each index implementation is cast to ExternalIndex.
            if (session.getDatabase().getSegment(detachPoint).getUsage() != MinetraSegmentIf.SegmentUsage.UNUSED) {
                LibraryNode lib = LibraryNode.fromNode(session.getNode(session.getDatabase().getSegment(detachPoint).getRootLibraryId()), 0);
                for (Index index : lib.getIndexes()) {
                    ExternalIndex externalIndex = (ExternalIndex) index.getImplementation();
                    externalIndex.setSegmentState(MinetraSegmentIf.SegmentState.READ_WRITE);
                }
            }
        }
        // The map is cleared although nothing was detached on this path.
        clearSegmentMap(session);
    }

}
