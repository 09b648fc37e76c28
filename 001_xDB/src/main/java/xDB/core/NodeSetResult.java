package xDB.core;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;

import java.util.ArrayList;
import java.util.List;

/**
 * An XPath node set (type 1) over a node iterator whose context is set. Its value as a string is
 * the string value of its first node in document order.
 */
public class NodeSetResult extends ExecutionResult implements NodeSequence {

    private final NodeIterator2 nodeSet;

    private List<DomNode> nodes;

    public NodeSetResult(NodeIterator2 nodeSet) {
        this.nodeSet = nodeSet;
    }

    /** The empty node set. */
    public NodeSetResult(EmptyResult empty) {
        this(new ListSequence(new ArrayList<DomNode>()));
    }

    @Override
    public short getType() {
        return 1;
    }

    @Override
    public NodeSequence getNodeSetValue() {
        return this;
    }

    @Override
    public NodeIterator2 getNodeSet() {
        return nodeSet;
    }

    /** The first node in document order, or null. */
    public DomNode firstNode() throws XPathException {
        return nodes().isEmpty() ? null : nodes().get(0);
    }

    /** The nodes in document order, each once (read once). */
    List<DomNode> nodes() throws XPathException {
        if (nodes == null) {
            NodeIterator2 ordered = nodeSet.isOrdered() ? nodeSet : new SortingNodeIterator(nodeSet);
            nodes = new ArrayList<DomNode>();
            for (DomNode n = ordered.first(); n != null; n = ordered.nextNode())
                nodes.add(n);
        }
        return nodes;
    }

    /** The nodes as locations, in document order. */
    public MinetraLocationIteratorIf getLocationIterator() throws XPathException {
        return new NodeSetArgument(new ListSequence(nodes()));
    }

    @Override
    public boolean getBooleanValue() throws XPathException {
        return !nodes().isEmpty();
    }

    @Override
    public double getNumberValue() throws XPathException {
        return toNumber(getStringValue());
    }

    @Override
    public String getStringValue() throws XPathException {
        return nodes().isEmpty() ? "" : nodes().get(0).getStringValue();
    }
}
