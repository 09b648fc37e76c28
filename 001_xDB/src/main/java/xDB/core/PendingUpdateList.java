package xDB.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The pending updates of a query: gathered while it runs, applied together at its end.
 */
public class PendingUpdateList
{
    private final List<Modification> modifications = new ArrayList<Modification>();

    public void add(Modification modification)
    {
        modifications.add(modification);
    }

    public boolean isEmpty()
    {
        return modifications.isEmpty();
    }

    /**
     * Applies every primitive in priority order (a stable sort keeps the query's order among
     * equal priorities) and empties the list.
     */
    public ModificationState apply()
    {
        List<Modification> ordered = new ArrayList<Modification>(modifications);
        modifications.clear();
        ordered.sort((a, b) -> Integer.compare(a.getPriority(), b.getPriority()));
        ModificationState state = new ModificationState();
        for (Modification m : ordered)
            m.apply(state);
        return state;
    }

    /**
     * What the primitives applied so far have done, to detect conflicting updates (two replaces of
     * one node, two documents put at one path) and to list the changed nodes.
     */
    public static class ModificationState
    {
        private final Set<List<Object>> marked = new HashSet<List<Object>>();
        private final Set<String> paths = new HashSet<String>();

        /** Marks the node for the kind of change; true when it was marked already. */
        public boolean markModified(int kind, Object node)
        {
            return !marked.add(List.of(kind, node));
        }

        /** Notes a node that a change of the given kind touched (so it counts as marked). */
        public void record(int kind, Object node)
        {
            marked.add(List.of(kind, node));
        }

        /** Notes a document path; true when it was noted already. */
        public boolean containsPath(String path)
        {
            return !paths.add(path);
        }
    }
}
