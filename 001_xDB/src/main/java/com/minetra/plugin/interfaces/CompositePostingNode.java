package com.minetra.plugin.interfaces;

import java.util.List;

/**
 * A node of the tree of values an index plugin stores for one posting: the components of a
 * composite key, with their values.
 */
public interface CompositePostingNode
{
    /**
     * Returns the child nodes, or null for a leaf.
     */
    List<? extends CompositePostingNode> getChildren();

    CompositePostingNode getParent();

    CompositePostingNode getNextSibling();

    /**
     * Returns the index of the key component this node holds.
     */
    int getComponentIndex();

    boolean isLeaf();

    /**
     * Returns the position of this node among the children of its parent.
     */
    int getChildNumber();

    List<?> getValues();
}
