/*
 * Holds the update primitives as subclasses of Modification. The remove primitive keeps the node
 * list it is given and detaches each of those nodes when apply runs with the pending update list's
 * state.
 */
package xDB.core;

import java.util.Collection;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Update primitives of the update expressions.
 */
public final class Modifications
{
    private Modifications()
    {
    }

    /**
     * Deletes nodes (delete node/nodes): each one that still has a parent (an attribute: an owner
     * element) is detached from it.
     */
    public static class RemoveModification extends Modification
    {
        private final List<DomNodeBase> nodes;

        public RemoveModification(List<DomNodeBase> nodes)
        {
            // The given list itself is stored, so anything the caller adds to or removes from it
            // before apply is what gets deleted.
            this.nodes = nodes;
        }

        @Override
        public Collection<? extends DomNodeBase> getTargetNodes()
        {
            return nodes;
        }

        @Override
        public void apply(PendingUpdateList.ModificationState modState)
        {
            for (DomNodeBase node : nodes)
            {
                // When markModified returns true the node is skipped entirely: it is neither
                // detached nor checked for a parent.
                if (modState.markModified(6, node))
                    continue;
                // An attribute is not a child of its element, so it is detached through its owner
                // rather than through parent().
                if (node.getNodeType() == Node.ATTRIBUTE_NODE)
                {
                    Object owner = ((AttributeNode) node).getOwner();
                    if (owner != null)
                        ((ElementNode) owner).detachAttribute((org.w3c.dom.Attr) node);
                    continue;
                }
                DomNodeBase parent = node.parent();
                // A node with no parent, such as one already detached, is left as it is.
                if (parent != null)
                    parent.detachChild(node);
            }
        }

        @Override
        public int getPriority()
        {
            return 4;
        }
    }
}
