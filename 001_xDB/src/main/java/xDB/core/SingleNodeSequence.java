package xDB.core;

/**
 * A sequence that containing only single node.
 */
public class SingleNodeSequence
    extends NodeIterator2
{
    /**
     * A sequence of exactly one node: the size is always 1 and moveToNext always returns null.
     */
    public SingleNodeSequence(DomNode node)
    {
        super();
        this.node = node;
    }

    @Override
    public DomNode getFirstNode() throws XPathException
    {
        // Unlike moveToFirst, this leaves position and currentNode unchanged.
        return node;
    }

    @Override
    public DomNode moveToFirst() throws XPathException
    {
        position = 1;
        currentNode = node;
        return currentNode;
    }

    @Override
    public DomNode moveToNext() throws XPathException
    {
        return null;
    }

    @Override
    public int getSize() throws XPathException
    {
        return 1;
    }

    /**
     * Returns a new sequence over the same node.
     */
    @Override
    public NodeIterator2 copy() throws XPathException
    {
        // The copy starts unpositioned; the current position is not carried over.
        return new SingleNodeSequence(node);
    }

    /** The singleton node. */
    private DomNode node;
}
