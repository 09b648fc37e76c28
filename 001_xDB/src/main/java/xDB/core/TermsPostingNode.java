/*
 * Presents a node's term postings as one leaf posting node with no parent, children or siblings.
 * Its values are the term list itself, and its offsets run from 0 to the number of terms.
 */
package xDB.core;

import com.minetra.plugin.interfaces.CompositePostingNode;

import java.util.List;

/**
 * The full-text key of a node: its terms, each with its position; one index entry per term.
 */
public final class TermsPostingNode implements RangedPostingNode {

    private final List<Posting> terms;

    public TermsPostingNode(List<Posting> terms) {
        this.terms = terms;
    }

    public List<CompositePostingNode> getChildren() {
        return null;
    }

    public CompositePostingNode getParent() {
        return null;
    }

    public CompositePostingNode getNextSibling() {
        return null;
    }

    public int getComponentIndex() {
        return 0;
    }

    public List<?> getValues() {
        return terms;
    }

    public boolean isLeaf() {
        return true;
    }

    public int getChildNumber() {
        return -1;
    }

    public int getStartOffset() {
        return 0;
    }

    public int getEndOffset() {
        // The range spans every term: a node with three terms gives offsets 0 to 3.
        return terms.size();
    }
}
