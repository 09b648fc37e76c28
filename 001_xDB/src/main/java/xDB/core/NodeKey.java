package xDB.core;

/**
 * The identity of an item in the optimizer's hash maps (NodeIntersect): two keys are equal when
 * their items are, which for nodes means the same node.
 */
public final class NodeKey
{
    private final Object identity;

    public NodeKey(Object identity)
    {
        this.identity = identity;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof NodeKey && identity.equals(((NodeKey) o).identity);
    }

    @Override
    public int hashCode()
    {
        return identity.hashCode();
    }
}
