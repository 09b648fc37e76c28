/*
 * Static entry points all delegate to one shared instance, which keeps segment marks per session
 * through the bookkeeping inherited from SegmentLockHandler. Marks stay pending until the
 * transaction ends: commit and downgrade apply them to the database's segments, while abort only
 * drops them. Applying first sets every index target of each detach point's library to DETACHED,
 * then flags detach-point segments, clears the flag on detached ones, and finally clears the
 * session's pending marks.
 */
package xDB.core;

import com.minetra.core.interfaces.MinetraSegmentIf;

import java.util.Collection;
import java.util.Map;

public class SegmentManager extends SegmentLockHandler{
    
    /**
     * One shared instance; any per-session data is reached through getSegmentMap(session) rather
     * than through fields of this class.
     */
    private static final SegmentManager INSTANCE = new SegmentManager();
    
    public static void markSegment(boolean isDetachPoint, String segment, Session2 session) {
        INSTANCE.doMarkSegment(isDetachPoint, segment, session);
    }
    
    public static void markSegments(boolean isDetachPoint, Collection<String> allSegments, Session2 session) {
        INSTANCE.doMarkSegments(isDetachPoint, allSegments, session);
    }
    
    public static boolean checkSegment(boolean isDetachPoint, String segmentId, Session2 session) {
        return INSTANCE.doCheckSegment(isDetachPoint, segmentId, session);
    }

    public static boolean isDetachable(String segmentId, Session2 session) {
        return INSTANCE.doIsDetachable(segmentId, session);
    }

    public static boolean isDetached(String segmentId, Session2 session) {
        return INSTANCE.doIsDetached(segmentId, session);
    }
        
    public static boolean isDetachPoint(String segmentId, Session2 session) {
        return INSTANCE.doIsDetachPoint(segmentId, session);
    }
    
    private void applySegmentStates(Session2 session) {
        // The raw cast views the map as segment state to segment ids; null means nothing was
        // marked in this session, so nothing is applied or cleared.
        Map<MinetraSegmentIf.SegmentState, Collection<String>> segmentMap = (Map) getSegmentMap(session);
        if (segmentMap != null) {
            Collection<String> detachPointSet = segmentMap.get(MinetraSegmentIf.SegmentState.DETACH_POINT);
            Collection<String> detachedSet = segmentMap.get(MinetraSegmentIf.SegmentState.DETACHED);
            
            //Mark the index targets of each detach point's library as detached
            for (String detachPoint : detachPointSet) {
                // The detach point's segment root page is loaded and read as a library at slot 0
                // so that its indexes can be reached.
                LibraryNode lib = LibraryNode.libraryOf(session.loadPage(session.getDatabase().getSegment(detachPoint).getSegmentRoot()), 0);
                for (Index i : lib.getIndexes()){
                    ExternalIndex externalIndex = i.getIndexTarget();
                        externalIndex.setState(MinetraSegmentIf.SegmentState.DETACHED);
                }
            }
            
            //Update the state of segments as to which is detach point
            for (String detachPoint : detachPointSet) {
                session.getDatabase().getSegment(detachPoint).setDetachPoint(true);
            }
            for (String detached: detachedSet) {
                session.getDatabase().getSegment(detached).setDetachPoint(false);
            }
            
            // Clearing after applying keeps a later commit or downgrade in the same session from
            // applying the same marks again.
            clearSegmentStates(session);
        }
    }
    
    @Override
    public void downgrade(Session2 session, boolean downgradeLocks) {
        applySegmentStates(session);
    }
    
    @Override
    public void commit(Session2 session) {
        applySegmentStates(session);
    }
    
    @Override
    public void abort(Session2 session) {
        // Abort discards pending marks without touching any segment or index state.
        Map<MinetraSegmentIf.SegmentState, Collection<String>> segmentMap = (Map) getSegmentMap(session);
        if (segmentMap == null) {
            return;
        }
        clearSegmentStates(session);
    }
}
