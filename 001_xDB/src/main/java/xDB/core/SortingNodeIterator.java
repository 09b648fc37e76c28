package xDB.core;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The nodes of another node set in document order, each once. When it has a context of its own it
 * hands it on to that node set before reading it.
 */
public class SortingNodeIterator extends NodeIterator2 {

    private final NodeIterator2 source;

    private transient List<DomNode> nodes;

    public SortingNodeIterator(NodeIterator2 source) throws XPathException {
        this.source = source;
    }

    /** Adds the nodes to sort. */
    protected void collect(List<DomNode> into) throws XPathException {
        if (environment != null)
            passContext(source);
        for (DomNode n = source.first(); n != null; n = source.nextNode())
            into.add(n);
    }

    private List<DomNode> sorted() throws XPathException {
        List<DomNode> all = new ArrayList<DomNode>();
        collect(all);
        TreeSet<DomNode> set = new TreeSet<DomNode>(DocumentOrderComparator.getInstance());
        set.addAll(all);
        return new ArrayList<DomNode>(set);
    }

    @Override
    public DomNode first() throws XPathException {
        nodes = sorted();
        position = 0;
        return next();
    }

    @Override
    public DomNode next() throws XPathException {
        if (position >= nodes.size())
            return currentNode = null;
        return currentNode = nodes.get(position++);
    }

    @Override
    public int getSize() throws XPathException {
        if (size == -1)
            size = sorted().size();
        return size;
    }

    @Override
    public NodeIterator2 copy() throws XPathException {
        return new SortingNodeIterator(source.duplicate());
    }
}
