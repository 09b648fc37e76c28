package xDB.core;

import org.w3c.dom.Node;

/**
 * The order of SplayTree: nodes in document order (0 for the same node), atomic values by value.
 */
public final class ItemComparator
{
    private ItemComparator()
    {
    }

    public static int compare(Item a, Item b)
    {
        if (a.isNode() && b.isNode())
        {
            Node n1 = a.asNode();
            Node n2 = b.asNode();
            if (n1.equals(n2))
                return 0;
            short position = n1.compareDocumentPosition(n2);
            if ((position & (Node.DOCUMENT_POSITION_FOLLOWING | Node.DOCUMENT_POSITION_CONTAINED_BY)) != 0)
                return -1;
            return 1;
        }
        return a.compareValue(b, null);
    }
}
