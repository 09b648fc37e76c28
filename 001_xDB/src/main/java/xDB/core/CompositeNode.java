package xDB.core;

import com.minetra.plugin.interfaces.CompositePostingNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A node of the composite key of an index entry (PathIndexModifier builds them). An inner node has
 * one chain per value child (its children, by child number; the nodes of a chain are siblings and
 * each gives another value of that child); a leaf has the value of one key component, or the terms
 * of the full-text component. The keys of the entry are all combinations of one node per chain
 * (IndexBase.expand).
 */
public final class CompositeNode implements RangedPostingNode {

    private final CompositeNode parent;

    private final boolean leaf;

    private final int valueIndex;

    private final int componentCount;

    private final int childNumber;

    private List<CompositeNode> children;

    private CompositeNode nextSibling;

    private List<?> values = Collections.emptyList();

    public CompositeNode(CompositeNode parent, boolean leaf, int valueIndex, int fullTextIndex, int componentCount,
            int childNumber) {
        this.parent = parent;
        this.leaf = leaf;
        this.valueIndex = valueIndex;
        this.componentCount = componentCount;
        this.childNumber = childNumber;
    }

    /** Makes the node the first of the chain of a child number. */
    public void setChild(CompositeNode child, int number) {
        if (children == null)
            children = new ArrayList<CompositeNode>();
        while (children.size() <= number)
            children.add(null);
        children.set(number, child);
    }

    /** Appends a node to the chain this node is in. */
    public void addSibling(CompositeNode sibling) {
        CompositeNode last = this;
        while (last.nextSibling != null)
            last = last.nextSibling;
        last.nextSibling = sibling;
    }

    /** Takes a node (null: none) out of the chain of a child number; returns the chain's last node. */
    public CompositeNode removeChild(CompositeNode child, int number) {
        if (children == null || number >= children.size())
            return null;
        CompositeNode head = children.get(number);
        if (child != null) {
            if (head == child) {
                head = child.nextSibling;
                children.set(number, head);
            } else {
                for (CompositeNode n = head; n != null; n = n.nextSibling)
                    if (n.nextSibling == child)
                        n.nextSibling = child.nextSibling;
            }
        }
        CompositeNode last = head;
        while (last != null && last.nextSibling != null)
            last = last.nextSibling;
        return last;
    }

    /** The value of a leaf: a key, or (fullText) the list of its Postings. */
    public void setValue(Object value, boolean fullText) {
        values = fullText ? (List<?>) value : Collections.singletonList(value);
    }

    public List<CompositeNode> getChildren() {
        return children;
    }

    public CompositeNode getParent() {
        return parent;
    }

    public CompositeNode getNextSibling() {
        return nextSibling;
    }

    public int getComponentIndex() {
        return valueIndex;
    }

    public List<?> getValues() {
        return values;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public int getChildNumber() {
        return childNumber;
    }

    /** The number of components of the key. */
    public int getComponentCount() {
        return componentCount;
    }

    public int getStartOffset() {
        return valueIndex;
    }

    public int getEndOffset() {
        return componentCount;
    }
}
