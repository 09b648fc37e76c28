/*
 * Iterates a source node set and yields only the nodes for which the filter's numeric result
 * equals the node's index in the source, which is a positional filter. An unordered source is
 * first wrapped in a sorting iterator. Context, state, options, depth and trace are inherited
 * fields that are passed to the source and to the filter on each test. getSize counts matches on a
 * copy of the source and caches the count in size.
 */
package xDB.core;

/**
 * Implements a filtered node set
 */

public class FilteredNodeSet extends NodeIterator2 {

    private BaseFactory filter;
    private NodeIterator2 nodeSet;

    public FilteredNodeSet(BaseFactory arg1, NodeIterator2 arg2) throws XPathException {
        filter = arg1;
        // Sorting an unordered source makes the indices compared below follow document order.
        if (!arg2.isOrdered()) {
            nodeSet = new SortingNodeIterator(arg2);
        } else {
            nodeSet = arg2;
        }
    }

    @Override
    public DomNode firstNode() throws XPathException {
        return nextFiltered();
    }

    @Override
    public DomNode nextFiltered() throws XPathException {
        // Resets the match count and re-initializes the source, so each call restarts iteration
        // from the first node; firstNode relies on this.
        matchCount = 0;
        nodeSet.initialize(context, state, options, depth, trace);

        currentNode = nodeSet.nextFiltered();
        while (currentNode != null) {
            filter.test(context, currentNode, nodeSet.getIndex(), nodeSet, trace);
            ExecutionResult result = filter.evaluateNot();
            // A node is kept only when the filter result equals the node's
            // index in the source. A result of 3 keeps only the node at index 3.
            if (nodeSet.getIndex() == result.getNumberValue()) {
                matchCount++;
                return currentNode;
            } else {
                currentNode = nodeSet.advanceFiltered();
            }
        }
        return currentNode;
    }

    @Override
    public DomNode advanceFiltered() throws XPathException {
        currentNode = nodeSet.advanceFiltered();
        while (currentNode != null) {
            filter.test(context, currentNode, nodeSet.getIndex(), nodeSet, trace);
            ExecutionResult result = filter.evaluateNot();
            if (nodeSet.getIndex() == result.getNumberValue()) {
                matchCount++;
                return currentNode;
            } else {
                currentNode = nodeSet.advanceFiltered();
            }
        }
        return currentNode;
    }

    @Override
    public int getSize() throws XPathException {
        // -1 means the size has not been computed yet; after the first count it is returned
        // directly.
        if (size != -1) {
            return size;
        }

        // Counting walks a copy, so the position of the main iteration is not disturbed.
        NodeIterator2 nodeSetCopy = nodeSet.copy();
        nodeSetCopy.initialize(context, state, options, depth, trace);

        size = 0;

        for (DomNode cNode = nodeSetCopy.nextFiltered(); cNode != null; cNode = nodeSetCopy.advanceFiltered()) {

            filter.test(context, cNode, nodeSetCopy.getIndex(), nodeSetCopy, trace);
            ExecutionResult result = filter.evaluateNot();
            if (nodeSetCopy.getIndex() == result.getNumberValue()) {
                size++;
            }
        }

        return size;
    }

    @Override
    public NodeIterator2 copy() throws XPathException {
        // The copy shares the same filter instance but gets its own copy of the source.
        return new FilteredNodeSet(filter, nodeSet.copy());
    }
}
