package xDB.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * A location step on any axis with any node test, for the steps the specialised axes do not
 * cover. It collects the nodes when it starts and gives them in document order; on a reverse axis
 * the positions count down, so position 1 is the node nearest to the context node.
 */
public class AxisIterator extends Axis {

    /** Node tests: a name (or *) of the axis's principal node type, node(), text(), comment(), processing-instruction(). */
    public static final short NAME = 1, ANY = 0, TEXT = 3, PI = 7, COMMENT = 8;

    private final short kind;

    private transient List<DomNode> nodes;

    private transient int cursor;

    /**
     * @param axis   one of the axes of Axis
     * @param kind   the node test
     * @param name   the name of a NAME test, null for *
     * @param target the target of a processing-instruction test as written (quoted), or null
     */
    public AxisIterator(int axis, short kind, QualifiedName name, String target) throws XPathException {
        super(name);
        this.axis = axis;
        this.kind = kind;
        this.target = target;
    }

    @Override
    public DomNode first() throws XPathException {
        nodes = collect();
        cursor = 0;
        return next();
    }

    @Override
    public DomNode next() throws XPathException {
        if (cursor >= nodes.size())
            return currentNode = null;
        currentNode = nodes.get(cursor++);
        position = isReverse() ? nodes.size() - cursor + 1 : cursor;
        return currentNode;
    }

    @Override
    public int getSize() throws XPathException {
        if (size == -1)
            size = collect().size();
        return size;
    }

    @Override
    public NodeIterator2 copy() throws XPathException {
        return new AxisIterator(axis, kind, name, target);
    }

    private boolean isReverse() {
        return axis == PARENT || axis == ANCESTOR || axis == ANCESTOR_OR_SELF || axis == PRECEDING
                || axis == PRECEDING_SIBLING;
    }

    /** The matching nodes in document order. */
    private List<DomNode> collect() {
        List<DomNode> onAxis = new ArrayList<DomNode>();
        DomNode c = contextNode;
        boolean inTree = c.getNodeType() != Node.ATTRIBUTE_NODE && c.getNodeType() != 202;
        switch (axis) {
        case SELF:
            onAxis.add(c);
            break;
        case CHILD:
            onAxis.addAll(children(c));
            break;
        case DESCENDANT_OR_SELF:
            onAxis.add(c);
            // fall through
        case DESCENDANT:
            descendants(c, onAxis);
            break;
        case ANCESTOR_OR_SELF:
            onAxis.add(c);
            // fall through
        case ANCESTOR:
        case PARENT:
            for (DomNode a = parent(c); a != null; a = axis == PARENT ? null : parent(a))
                onAxis.add(a);
            break;
        case FOLLOWING_SIBLING:
        case PRECEDING_SIBLING:
            if (inTree && parent(c) != null) {
                List<DomNode> siblings = children(parent(c));
                int at = siblings.indexOf(c);
                if (axis == FOLLOWING_SIBLING)
                    onAxis.addAll(siblings.subList(at + 1, siblings.size()));
                else {
                    onAxis.addAll(siblings.subList(0, at));
                    Collections.reverse(onAxis);
                }
            }
            break;
        case FOLLOWING:
            if (!inTree) {
                c = parent(c);
                descendants(c, onAxis);
            }
            for (DomNode a = c; a != null && parent(a) != null; a = parent(a)) {
                List<DomNode> siblings = children(parent(a));
                for (DomNode s : siblings.subList(siblings.indexOf(a) + 1, siblings.size())) {
                    onAxis.add(s);
                    descendants(s, onAxis);
                }
            }
            break;
        case PRECEDING:
            if (!inTree)
                c = parent(c);
            for (DomNode a = c; a != null && parent(a) != null; a = parent(a)) {
                List<DomNode> siblings = children(parent(a));
                List<DomNode> before = new ArrayList<DomNode>();
                for (DomNode s : siblings.subList(0, siblings.indexOf(a))) {
                    before.add(s);
                    descendants(s, before);
                }
                Collections.reverse(before);
                onAxis.addAll(before);
            }
            break;
        case ATTRIBUTE:
            NamedNodeMap attributes = c.getNodeType() == Node.ELEMENT_NODE ? c.getAttributes() : null;
            for (int i = 0; attributes != null && i < attributes.getLength(); i++)
                if (!"http://www.w3.org/2000/xmlns/".equals(attributes.item(i).getNamespaceURI()))
                    onAxis.add((DomNode) attributes.item(i));
            break;
        case NAMESPACE:
            if (c.getNodeType() == Node.ELEMENT_NODE)
                for (Iterator<Namespace> i = ((ElementNode) c).namespaceIterator(); i.hasNext();)
                    onAxis.add(i.next());
            break;
        }
        List<DomNode> result = new ArrayList<DomNode>();
        for (DomNode n : onAxis)
            if (matches(n))
                result.add(n);
        if (isReverse())
            Collections.reverse(result);
        return result;
    }

    private boolean matches(DomNode n) {
        short type = n.getNodeType();
        switch (kind) {
        case ANY:
            return true;
        case TEXT:
            return type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE;
        case COMMENT:
            return type == Node.COMMENT_NODE;
        case PI:
            return type == Node.PROCESSING_INSTRUCTION_NODE
                    && (target == null || NodeUtil.stripQuotes(target).equals(((ProcessingInstruction) n).getTarget()));
        default:
            short principal = axis == ATTRIBUTE ? Node.ATTRIBUTE_NODE : axis == NAMESPACE ? 202 : Node.ELEMENT_NODE;
            if (type != principal || name == null)
                return type == principal;
            if (axis == NAMESPACE)
                return name.getLocalPart().equals(n.getLocalName() == null ? n.getNodeName() : n.getLocalName());
            return name.matches(n);
        }
    }

    /** The parent (the element of an attribute), or null at the root. */
    private DomNode parent(DomNode n) {
        return n.equals(rootNode) ? null : n.getOwnerNode();
    }

    /** The children in the XPath data model (no document type). */
    private static List<DomNode> children(DomNode n) {
        List<DomNode> children = new ArrayList<DomNode>();
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
            if (c.getNodeType() != Node.DOCUMENT_TYPE_NODE)
                children.add((DomNode) c);
        return children;
    }

    private static void descendants(DomNode n, List<DomNode> into) {
        for (DomNode c : children(n)) {
            into.add(c);
            descendants(c, into);
        }
    }
}
