/*
 * A leaf posting node that holds exactly one value and has no parent, children or siblings. Its
 * start offset is the feature index given at construction, or -1 when none is given. Its end
 * offset is always 1.
 */
package xDB.core;

import com.minetra.plugin.interfaces.CompositePostingNode;

import java.util.Collections;
import java.util.List;

public class SingleValuePostingNode
    implements RangedPostingNode
{
    private final List<Object> values;
    private final int featureIndex;

    public SingleValuePostingNode(Object key, int ftIndex)
    {
        featureIndex = ftIndex;
        // The singleton list holds exactly one element and cannot be modified, so callers of
        // getValues cannot change it.
        values = Collections.singletonList(key);
    }

    public SingleValuePostingNode(Object key)
    {
        // -1 is what getStartOffset reports for a node built without a feature index.
        featureIndex = -1;
        values = Collections.singletonList(key);
    }

    @Override
    public List<CompositePostingNode> getChildren()
    {
        return null;
    }

    @Override
    public CompositePostingNode getParent()
    {
        return null;
    }

    @Override
    public CompositePostingNode getNextSibling()
    {
        return null;
    }

    @Override
    public int getComponentIndex()
    {
        return 0;
    }

    @Override
    public List<?> getValues()
    {
        return values;
    }

    @Override
    public boolean isLeaf()
    {
        return true;
    }

    @Override
    public int getStartOffset()
    {
        return featureIndex;
    }

    @Override
    public int getEndOffset()
    {
        return 1;
    }

    @Override
    public int getChildNumber()
    {
        return -1;
    }
}
