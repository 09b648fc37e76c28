/*
 * A sequence with no items: nextItem returns null from its first call, and it reports itself
 * already atomized.
 */
package xDB.core;

/**
 * The empty sequence.
 */
public class EmptySequence extends ItemSequence
{
    public EmptySequence(ExpressionInfo info)
    {
        super(info, null);
    }

    @Override
    public Item nextItem()
    {
        return null;
    }

    @Override
    public int getProperties()
    {
        return 15;
    }

    @Override
    public boolean isAtomized()
    {
        return true;
    }
}
