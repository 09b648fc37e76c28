package xDB.core;

import com.minetra.plugin.interfaces.CompositePostingNode;

/**
 * A posting node with a start and an end offset.
 */
public interface RangedPostingNode extends CompositePostingNode {
    /**
     * @return start offset
     */
    public int getStartOffset();
    
    /**
     * @return end offset
     */
    public int getEndOffset();
}
