package xDB.core;

/**
 * Iterates over the nodes below the context node in document order.
 */
public class ChildNodeIterator
    extends NodeIterator2
{
    public ChildNodeIterator() throws XPathException
    {
        super();
    }

    @Override
    public DomNode getFirstNode() throws XPathException
    {
        // This resets the iterator, so calling it in the middle of a walk starts over.
        return moveToFirst();
    }

    @Override
    public DomNode moveToFirst() throws XPathException
    {
        // position is 1-based for the node returned and stays 0 when there are no nodes below the
        // context node.
        position = 0;
        currentNode = nextNodeAfter(contextNode);
        if (currentNode != null)
        {
            position++;
        }

        return currentNode;
    }

    @Override
    public DomNode moveToNext() throws XPathException
    {
        currentNode = nextNodeAfter(currentNode);
        if (currentNode != null)
        {
            position++;
        }
        return currentNode;
    }

    @Override
    public int getSize() throws XPathException
    {
        // A size of -1 means not yet counted. The count walks the subtree separately, so the
        // iteration state is not disturbed, and the result is cached.
        if (size != -1)
        {
            return size;
        }

        size = 0;
        DomNode cNode = nextNodeAfter(contextNode);
        while (cNode != null)
        {
            size++;
            cNode = nextNodeAfter(cNode);
        }
        return size;
    }

    /**
     * Finds the next node below the context node in document order after the given node.
     */
    private DomNode nextNodeAfter(DomNode aNode) throws XPathException
    {
        // Walks all descendants of the context node in preorder, not only its children. It goes to
        // the first child, then the next sibling, then climbs to the parent.
        if (aNode.hasChildNodes())
        {
            return (DomNode) aNode.getFirstChild();
        }

        // The climb stops at the context node, so the context node's own siblings are never
        // visited. A leaf context node yields null at once.
        while (!aNode.equals(contextNode))
        {
            // goto the next sibling
            if (aNode.getNextSibling() != null)
            {
                return (DomNode) aNode.getNextSibling();
            }

            // no sibling left, goto the parent
            aNode = aNode.getParent(nodeContext);
        }

        // end of story, there is no next cNode
        return null;
    }

    /**
     * Returns a new iterator in its initial state.
     */
    @Override
    public NodeIterator2 copy() throws XPathException
    {
        // The new iterator gets nothing from this one, including context, position and cached
        // size.
        return new ChildNodeIterator();
    }
}
