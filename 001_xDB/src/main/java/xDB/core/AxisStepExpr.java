/*
 * Evaluates an axis step lazily: each node pulled from the input is turned into an iterator over
 * its axis by axis(), and the nodes that pass matches() are handed out one by one. A non-node
 * input item raises XPTY0019. When sort is set, the whole result is drained into a list and passed
 * to documentOrder, which rejects a mix of nodes and atomic values and sorts a result of more than
 * one node. The descendant, child and following-sibling axes walk the DOM on demand; the other
 * axes build a list first.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * An axis step with its name test over the nodes of its input. Each input node gives the nodes of
 * its axis in document order; when the compiler cannot tell that the results of several input
 * nodes come in document order without duplicates, they are sorted and de-duplicated. Libraries
 * (node type 201) have their documents and libraries as children.
 */
final class AxisStepExpr extends Argument {
    /**
     * These codes belong to this class and do not follow the numbering in Axis (there
     * DESCENDANT_OR_SELF is 12, here 0).
     */
    static final int DESCENDANT_OR_SELF = 0, CHILD = 1, DESCENDANT = 2, ATTRIBUTE = 3, SELF = 4, PARENT = 5, ANCESTOR = 6,
            FOLLOWING_SIBLING = 7, FOLLOWING = 8, PRECEDING_SIBLING = 9, PRECEDING = 10, ANCESTOR_OR_SELF = 11;
    /**
     * Attributes in this namespace are namespace declarations, so the attribute axis leaves them
     * out.
     */
    private static final String XMLNS = "http://www.w3.org/2000/xmlns/";

    private final int axis;
    private final short kind;
    private final String uri;
    private final String localName;
    private final Argument input;
    /**
     * When true, evaluate drains the lazy result and reorders it; when false the result is
     * returned in the order it is produced.
     */
    private final boolean sort;

    /**
     * @param kind the node type a name test selects (1 or 2), -1 for any
     * @param uri the namespace a name test asks for, null for any
     * @param localName the local name a name test asks for, null for any
     */
    AxisStepExpr(ExpressionInfo info, int axis, short kind, String uri, String localName, Argument input, boolean sort) {
        super(info);
        this.axis = axis;
        this.kind = kind;
        this.uri = uri;
        this.localName = localName;
        this.input = input;
        this.sort = sort;
    }

    @Override
    public ItemSequence evaluate(DynamicContext context, boolean ordered) {
        final ItemSequence nodes = input.evaluate(context, ordered);
        ItemSequence result = new ItemSequence(info, context) {
            // Starts empty, so the first nextItem call goes straight to pulling the first input
            // node.
            private Iterator<Node> current = Collections.<Node>emptyList().iterator();

            @Override
            public Item nextItem() {
                // Drains the current axis iterator first; when it is exhausted, the next input
                // node is pulled. An input node whose axis yields no match just loops on, and a
                // null input item ends the sequence.
                while (true) {
                    while (current.hasNext()) {
                        Node node = current.next();
                        if (matches(node))
                            return (Item) node;
                    }
                    Item item = nodes.nextItem();
                    if (item == null)
                        return null;
                    if (!item.isNode())
                        throw new MinetraXQueryTypeException(info, "XPTY0019", "The input of an axis step is not a node: "
                                + item.getXQueryTypeName());
                    current = axis((Node) item);
                }
            }

            @Override
            public int getProperties() {
                return 0;
            }
        };
        // Sorting is needed when input nodes overlap: for input (a, b) with b inside a, the
        // descendant axis yields b's subtree once for a and again for b.
        return sort ? documentOrder(ValueSequence.toList(result), info, context) : result;
    }

    private boolean matches(Node node) {
        // A kind of -1 accepts every node type; a kind of 1 keeps only elements.
        if (kind >= 0 && node.getNodeType() != kind)
            return false;
        // Since namespaceOf maps null to "", a uri of "" selects names in no namespace, while a
        // null uri accepts any namespace.
        return (uri == null || uri.equals(namespaceOf(node))) && (localName == null || localName.equals(localNameOf(node)));
    }

    static String namespaceOf(Node node) {
        String ns = node.getNamespaceURI();
        return ns == null ? "" : ns;
    }

    /**
     * Nodes without a local name (DOM level 1) fall back to the node name with any prefix
     * stripped: "p:x" gives "x", and "x" gives indexOf -1 + 1 = 0, so "x" stays whole.
     */
    static String localNameOf(Node node) {
        String local = node.getLocalName();
        if (local != null)
            return local;
        String name = node.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    static Node parentOf(Node node) {
        // getParentNode gives nothing for an attribute, so its owner element stands in as the
        // parent.
        return node.getNodeType() == Node.ATTRIBUTE_NODE ? ((Attr) node).getOwnerElement() : node.getParentNode();
    }

    private Iterator<Node> axis(final Node node) {
        List<Node> list = new ArrayList<Node>();
        Node parent;
        switch (axis) {
        case CHILD:
            return node.getNodeType() == Node.ATTRIBUTE_NODE ? list.iterator() : siblings(node.getFirstChild());
        case DESCENDANT:
        case DESCENDANT_OR_SELF:
            if (node.getNodeType() == Node.ATTRIBUTE_NODE)
                return axis == DESCENDANT_OR_SELF ? Collections.singletonList(node).iterator() : list.iterator();
            return descendants(node, axis == DESCENDANT_OR_SELF);
        case ATTRIBUTE:
            NamedNodeMap attributes = node.getNodeType() == Node.ELEMENT_NODE ? node.getAttributes() : null;
            for (int i = 0; attributes != null && i < attributes.getLength(); i++)
                if (!XMLNS.equals(attributes.item(i).getNamespaceURI()))
                    list.add(attributes.item(i));
            return list.iterator();
        case SELF:
            return Collections.singletonList(node).iterator();
        case PARENT:
            parent = parentOf(node);
            return parent == null ? list.iterator() : Collections.singletonList(parent).iterator();
        case ANCESTOR:
        case ANCESTOR_OR_SELF:
            // Inserting at index 0 turns the upward walk into document order: for c under b under
            // a, the walk meets b and then a, and the list becomes a, b.
            for (Node n = axis == ANCESTOR ? parentOf(node) : node; n != null; n = parentOf(n))
                list.add(0, n);
            return list.iterator();
        case FOLLOWING_SIBLING:
            return node.getNodeType() == Node.ATTRIBUTE_NODE ? list.iterator() : siblings(node.getNextSibling());
        case PRECEDING_SIBLING:
            parent = node.getParentNode();
            if (parent != null && node.getNodeType() != Node.ATTRIBUTE_NODE)
                for (Node n = parent.getFirstChild(); n != null && !n.equals(node); n = n.getNextSibling())
                    list.add(n);
            return list.iterator();
        case FOLLOWING:
            Node start = node;
            // The owner element's descendants follow an attribute in document order, so they are
            // added before the later siblings of the ancestors.
            if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                start = parentOf(node);
                for (Iterator<Node> i = descendants(start, false); i.hasNext();)
                    list.add(i.next());
            }
            // Climbs from start to the root and, at each level, adds every later sibling together
            // with its whole subtree, which keeps document order.
            for (Node n = start; n != null; n = parentOf(n))
                for (Node s = n.getNodeType() == Node.ATTRIBUTE_NODE ? null : n.getNextSibling(); s != null; s = s.getNextSibling())
                    for (Iterator<Node> i = descendants(s, true); i.hasNext();)
                        list.add(i.next());
            return list.iterator();
        default:
            // preceding: the nodes before this one that are not its ancestors
            List<Node> ancestors = new ArrayList<Node>();
            Node root = node;
            for (Node n = parentOf(node); n != null; n = parentOf(n)) {
                ancestors.add(n);
                root = n;
            }
            // For an attribute, the scan stops at its owner element, so only nodes before that
            // element are gathered.
            Node target = node.getNodeType() == Node.ATTRIBUTE_NODE ? parentOf(node) : node;
            // Scans the whole tree from the root in document order up to the target and skips
            // ancestors. With root r holding a (which holds x) and then b, preceding of b gives a
            // and x, while r is skipped.
            for (Iterator<Node> i = descendants(root, true); i.hasNext();) {
                Node n = i.next();
                if (n.equals(target))
                    break;
                if (!ancestors.contains(n))
                    list.add(n);
            }
            return list.iterator();
        }
    }

    private static Iterator<Node> siblings(final Node first) {
        return new Iterator<Node>() {
            private Node next = first;

            public boolean hasNext() {
                return next != null;
            }

            public Node next() {
                if (next == null)
                    throw new NoSuchElementException();
                Node n = next;
                next = n.getNextSibling();
                return n;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /** The descendants of a node in document order, with the node itself first if asked. */
    static Iterator<Node> descendants(final Node root, boolean self) {
        // With self false and no children, first is null and the iterator is empty.
        final Node first = self ? root : root.getFirstChild();
        return new Iterator<Node>() {
            private Node next = first;

            public boolean hasNext() {
                return next != null;
            }

            public Node next() {
                if (next == null)
                    throw new NoSuchElementException();
                Node n = next;
                Node following = n.getFirstChild();
                // A leaf climbs until an ancestor has a next sibling, but never past root, so the
                // walk stays inside root's subtree; a leaf root with self true yields only itself.
                for (Node up = n; following == null && up != null && !up.equals(root); up = up.getParentNode())
                    following = up.getNextSibling();
                next = following;
                return n;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Puts a path result in document order without duplicates if it holds nodes (SortedSequence;
     * one node or none is so already); atomic values stay as they are; a mix is XPTY0018.
     */
    static ItemSequence documentOrder(List<Item> items, ExpressionInfo info, DynamicContext context) {
        // An empty list counts as holding no nodes and is returned unsorted.
        boolean nodes = !items.isEmpty() && items.get(0).isNode();
        for (Item item : items)
            if (item.isNode() != nodes)
                throw new MinetraXQueryTypeException(info, "XPTY0018", "The result of a path mixes nodes and atomic values");
        ItemSequence sequence = new ValueSequence(info, context, items);
        // Atomic values and results of one node are returned as they are; only node results of two
        // or more items go through the sort.
        return nodes && items.size() > 1 ? SortedSequence.sortOrdered(info, context, true, sequence) : sequence;
    }
}
