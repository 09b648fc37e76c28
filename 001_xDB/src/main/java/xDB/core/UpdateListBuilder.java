package xDB.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the differences DocumentDiffer finds into an update list for the old document: copies of
 * the inserted nodes go in first, at the places the diff walk gives them, then the deleted nodes
 * go.
 */
public class UpdateListBuilder {

    private final DocumentNode document;

    private final NodeMatcher matcher = new NodeMatcher();

    private final List<DomNodeBase> deleted = new ArrayList<DomNodeBase>();

    private final UpdateList updates = new UpdateList();

    public UpdateListBuilder(DocumentNode document) {
        this.document = document;
    }

    public void deleteNode(DomNodeBase node) {
        deleted.add(node);
    }

    /**
     * Records that the target node inserted (of the tree at targetNode) has no counterpart in the
     * tree at sourceNode, whose previous sibling and parent are given. Its place follows the diff's
     * walk from the two roots.
     */
    public void recordInsertion(DomNodeBase inserted, DomNodeBase sourceNode, DomNodeBase sourcePrevious, DomNodeBase sourceParent, DomNodeBase targetNode) {
        if (inserted.equals(targetNode)) {
            updates.add(new Insertion(sourceParent, sourcePrevious == null ? sourceParent.firstChild()
                    : sourcePrevious.nextSibling(), inserted));
            return;
        }
        List<DomNodeBase> path = new ArrayList<DomNodeBase>();
        for (DomNodeBase n = inserted; !n.equals(targetNode); n = n.parent())
            path.add(0, n);
        DomNodeBase source = sourceNode, target = targetNode;
        for (DomNodeBase step : path) {
            List<DomNodeBase> sourceChanged = new ArrayList<DomNodeBase>(), targetChanged = new ArrayList<DomNodeBase>();
            LongestCommonSubsequence.compute(children(source), children(target), sourceChanged, targetChanged, matcher,
                    Integer.MAX_VALUE);
            DomNodeBase s = source.firstChild(), t = target.firstChild();
            // the walk of DocumentDiffer.matchNodes, up to the step
            while (!t.equals(step)) {
                boolean sourceChange = sourceChanged.contains(s), targetChange = targetChanged.contains(t);
                if (!sourceChange || targetChange)
                    t = t.nextSibling();
                if (sourceChange || !targetChange)
                    s = s.nextSibling();
            }
            if (step.equals(inserted)) {
                updates.add(new Insertion(source, s, inserted));
                return;
            }
            source = s;
            target = step;
        }
    }

    private static List<DomNodeBase> children(DomNodeBase node) {
        List<DomNodeBase> list = new ArrayList<DomNodeBase>();
        for (DomNodeBase c = node.firstChild(); c != null; c = c.nextSibling())
            list.add(c);
        return list;
    }

    public UpdateList createUpdateList() {
        if (!deleted.isEmpty())
            updates.add(new Modifications.RemoveModification(deleted));
        return updates;
    }

    /** Inserts a copy of a node of the new tree before a node of the old one (or at the end). */
    private final class Insertion extends Modification {

        private final DomNodeBase parent, ref, node;

        Insertion(DomNodeBase parent, DomNodeBase ref, DomNodeBase node) {
            this.parent = parent;
            this.ref = ref;
            this.node = node;
        }

        @Override
        public void apply(PendingUpdateList.ModificationState modState) {
            DomNodeBase before = ref;
            // a copy that stands for a deleted node takes its place, which it leaves first (a
            // document holds one element)
            if (deleted.contains(ref)) {
                before = ref.nextSibling();
                parent.removeChild(ref);
            }
            parent.insertBefore(document.importNode(node, true), before);
        }

        @Override
        public int getPriority() {
            return 1;
        }
    }
}
