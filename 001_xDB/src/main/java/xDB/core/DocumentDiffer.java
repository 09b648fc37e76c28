package xDB.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Diffs against one fixed old document, and every update list is built against it.
 */
public class DocumentDiffer {
    private final DocumentNode oldDocument;
    private final NodeMatcher nodeMatcher = new NodeMatcher();
    public DocumentDiffer(DocumentNode oldDocument) {
        this.oldDocument = oldDocument;
    }

    /**
     * Compute differences between source and target nodes.
     *
     * @param diffHandler Handler that records the modifications.
     * @param nodes       Map of source node to corresponding target node.
     */
    private void diffNodes(UpdateListBuilder diffHandler, Map<? extends DomNodeBase, ? extends DomNodeBase> nodes) {
        ArrayList<DomNodeBase> unmatchedSourceNodes = new ArrayList<DomNodeBase>();
        ArrayList<DomNodeBase> unmatchedTargetNodes = new ArrayList<DomNodeBase>();
        // The unmatched lists are reused and cleared for each entry, so each pair yields only its
        // own deletions and insertions.
        for (Map.Entry<? extends DomNodeBase, ? extends DomNodeBase> entry : nodes.entrySet()) {
            DomNodeBase sourceNode = entry.getKey();
            DomNodeBase targetNode = entry.getValue();
            unmatchedSourceNodes.clear();
            unmatchedTargetNodes.clear();

            matchNodes(sourceNode, targetNode, unmatchedSourceNodes, unmatchedTargetNodes);

            // The source node's sibling and parent are captured before any deletion is recorded.
            // They go with every insertion as its anchor.
            DomNodeBase sourcePrev = sourceNode.previousSibling();
            DomNodeBase sourceParent = sourceNode.parentNode();

            // Deletions are recorded from the last collected node back to the first, and
            // insertions in the order they were found.
            for (int i = unmatchedSourceNodes.size() - 1; i >= 0; i--) {
                diffHandler.deleteNode(unmatchedSourceNodes.get(i));
            }
            for (int i = 0; i < unmatchedTargetNodes.size(); i++) {
                diffHandler.recordInsertion(unmatchedTargetNodes.get(i), sourceNode, sourcePrev, sourceParent, targetNode);
            }
        }
    }

    public UpdateList diffDocument(DocumentNode newDocument) {
        // The whole document forms one pair; documents always match, so the diff recurses into them.
        Map<? extends DomNodeBase, ? extends DomNodeBase> nodes = Collections.singletonMap(oldDocument, newDocument);
        return diffNodeMap(nodes);
    }

    public UpdateList diffNodeMap(Map<? extends DomNodeBase, ? extends DomNodeBase> nodes) {
        UpdateListBuilder updateDiffHandler = new UpdateListBuilder(oldDocument);
        diffNodes(updateDiffHandler, nodes);
        return updateDiffHandler.createUpdateList();
    }


    /**
     * Match two nodes (rooted at source and target respectively).  This function computes several things:
     * <ol>
     *     <li>The differences between the source tree and target tree.</li>
     *     <li>A list of nodes deleted in the source tree.</li>
     *     <li>A list of nodes added in the target tree.</li>
     * </ol>
     *
     * @param sourceNode             Root of tree to convert from.
     * @param targetNode             Root of tree to convert to.
     * @param unmatchedSourceNodes   List of nodes in the source tree that have had no match found.
     * @param unmatchedTargetNodes   List of nodes in the target tree that have had no match found.
     */
    private void matchNodes(DomNodeBase sourceNode, DomNodeBase targetNode,
                            ArrayList<DomNodeBase> unmatchedSourceNodes,
                            ArrayList<DomNodeBase> unmatchedTargetNodes) {
        // If the node cannot be matched then add it to the unmatched list to be handled
        // by deletion or addition.
        if (!nodeMatcher.matches(sourceNode, targetNode)) {
            unmatchedSourceNodes.add(sourceNode);
            unmatchedTargetNodes.add(targetNode);
            return;
        }

        ArrayList<DomNodeBase> sourceLCSList = new ArrayList<DomNodeBase>();
        ArrayList<DomNodeBase> targetLCSList = new ArrayList<DomNodeBase>();

        // Enumerate all the child nodes of the source and target node.
        ArrayList<DomNodeBase> sourceChildren = collectChildren(sourceNode);
        ArrayList<DomNodeBase> targetChildren = collectChildren(targetNode);

        // Document nodes get no limit on the LCS computation, other nodes a limit of 10.
        int lcsLimit = sourceNode.getNodeType() == Node.DOCUMENT_NODE ? Integer.MAX_VALUE : 10;
        // Compute the longest common subsequence.
        if (LongestCommonSubsequence.compute(sourceChildren, targetChildren, sourceLCSList, targetLCSList, nodeMatcher, lcsLimit)) {
            // Walks both child lists in step. A child present in its list is treated as changed.
            // Two such children at the same step are paired and compared recursively, and a lone
            // one becomes an insertion or a deletion. Children in neither list must line up
            // one-to-one, since both sides advance together.
            DomNodeBase sourceNodeIterator = sourceNode.firstChild();
            DomNodeBase targetNodeIterator = targetNode.firstChild();
            while (sourceNodeIterator != null || targetNodeIterator != null) {
                // contains is a linear scan, so each step costs the length of the list.
                boolean sourceNodeChange = sourceLCSList.contains(sourceNodeIterator);
                boolean targetNodeChange = targetLCSList.contains(targetNodeIterator);
                if (sourceNodeChange || targetNodeChange) {
                    if (sourceNodeChange && targetNodeChange) {
                        // Both nodes are listed: recurse into their child structure.
                        matchNodes(sourceNodeIterator, targetNodeIterator, unmatchedSourceNodes, unmatchedTargetNodes);
                        sourceNodeIterator = sourceNodeIterator.nextSibling();
                        targetNodeIterator = targetNodeIterator.nextSibling();
                    } else if (!sourceNodeChange && targetNodeChange) {
                        // Object was inserted, will be handled after.
                        unmatchedTargetNodes.add(targetNodeIterator);
                        targetNodeIterator = targetNodeIterator.nextSibling();
                    } else {
                        // Object was removed, will be handled after.
                        unmatchedSourceNodes.add(sourceNodeIterator);
                        sourceNodeIterator = sourceNodeIterator.nextSibling();
                    }
                } else {
                    // Objects have no change, just move along.
                    sourceNodeIterator = sourceNodeIterator.nextSibling();
                    targetNodeIterator = targetNodeIterator.nextSibling();
                }
            }
        }
        // With more changed children than the limit the nodes are treated as completely replaced.
        else {
            unmatchedSourceNodes.add(sourceNode);
            unmatchedTargetNodes.add(targetNode);
        }
    }

    /**
     * Utility method to collect the children of the given node into an array list.
     *
     * @param node Node to collect children from.
     * @return An array list containing the children of the given node, empty if the node had no children.
     */
    private ArrayList<DomNodeBase> collectChildren(DomNodeBase node) {
        ArrayList<DomNodeBase> list = new ArrayList<DomNodeBase>();
        DomNodeBase pointer = node.firstChild();
        while (pointer != null) {
            list.add(pointer);
            pointer = pointer.nextSibling();
        }

        return list;
    }
}
