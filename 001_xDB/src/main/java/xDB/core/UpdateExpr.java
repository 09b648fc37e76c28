/*
 * For rename, evaluate requires one element, attribute or processing instruction and resolves the
 * new name through ComputedNameExpression. For insert, it picks the parent from the target and the
 * insert position and gathers the source items as nodes. Each case wraps its operands in an inner
 * Modification. getModifiedNodes reports which node changes, and apply later makes the DOM change.
 * Insert reads the enclosing where field only when apply runs.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The update facility's insert and rename expressions. Like delete and replace, they queue a
 * pending update and yield the empty sequence; the updates are applied when the query ends.
 */
final class UpdateExpr extends ComputedNameExpression {
    static final int INSERT = 0, RENAME = 1;

    private final int kind;
    private final int where;
    private final Argument source;
    private final Argument target;

    /**
     * @param where for insert, AstNode.INTO, INTO_FIRST, INTO_LAST, BEFORE or AFTER
     * @param source for insert the nodes to insert, for rename the node to rename
     * @param target for insert the target node, for rename the new name
     * @param scope for rename, the namespaces in scope
     */
    UpdateExpr(ExpressionInfo info, int kind, int where, Argument source, Argument target, Prolog.Scope scope) {
        super(info, target, source, scope, null);
        this.kind = kind;
        this.where = where;
        this.source = source;
        this.target = target;
    }

    @Override
    public ItemSequence evaluate(DynamicContext context, boolean ordered) {
        if (kind == RENAME) {
            Node node = single(source.evaluate(context, true), "XUTY0012");
            short type = node.getNodeType();
            if (type != Node.ELEMENT_NODE && type != Node.ATTRIBUTE_NODE && type != Node.PROCESSING_INSTRUCTION_NODE)
                throw new MinetraXQueryErrorException(info, "XUTY0012", "The target of a rename must be an element, attribute or processing instruction");
            // resolveName is passed true only when the renamed node is an element.
            QName name = resolveName(context, type == Node.ELEMENT_NODE).asQName();
            context.addPendingUpdate(new Rename(node, name), info);
        } else {
            // With into, into first and into last, the target itself is the parent. With before
            // and after, the target's parent takes the nodes, and a target without a parent raises
            // XUDY0029. A bad target raises XUTY0005 for into forms and XUTY0006 otherwise.
            boolean into = where == AstNode.INTO || where == AstNode.INTO_FIRST || where == AstNode.INTO_LAST;
            Node anchor = single(target.evaluate(context, true), into ? "XUTY0005" : "XUTY0006");
            Node parent = into ? anchor : AxisStepExpr.parentOf(anchor);
            if (parent == null)
                throw new MinetraXQueryErrorException(info, "XUDY0029", "The target of the insert has no parent");
            List<Node> nodes = new ArrayList<Node>();
            ItemSequence items = source.evaluate(context, true);
            for (Item item = items.nextItem(); item != null; item = items.nextItem()) {
                if (!item.isNode())
                    item = (Item) ((Document) context.getDocument()).createTextNode(item.asString());
                nodes.add((Node) item);
            }
            // The nodes are only gathered here; nothing is copied or inserted until apply.
            context.addPendingUpdate(new Insert(parent, anchor, nodes), info);
        }
        return new ValueSequence(info, context, Collections.<Item>emptyList());
    }

    private Node single(ItemSequence items, String code) {
        Item item = items.nextItem();
        // An empty sequence, a non-node or a second item all raise the given code. At most two
        // items are read.
        if (item == null || !item.isNode() || items.nextItem() != null)
            throw new MinetraXQueryErrorException(info, code, "The target of an update must be a single node");
        return (Node) item;
    }

    private final class Insert extends Modification {
        private final Node parent;
        private final Node anchor;
        private final List<Node> nodes;

        Insert(Node parent, Node anchor, List<Node> nodes) {
            this.parent = parent;
            this.anchor = anchor;
            this.nodes = nodes;
        }

        @Override
        public Collection<? extends DomNodeBase> getModifiedNodes() {
            // The parent is reported for every insert form because its child or attribute list is
            // what changes.
            return Collections.singleton((DomNodeBase) parent);
        }

        @Override
        public void apply(PendingUpdateList.ModificationState state) {
            // A document node has no owner document, so it serves as the document itself; other
            // parents give their owner document, into which the nodes are imported.
            Document document = parent.getNodeType() == Node.DOCUMENT_NODE ? (Document) parent : parent.getOwnerDocument();
            // The reference node is the anchor for before, the anchor's next sibling for after,
            // and the first child for into first; for into and into last it is null, which
            // appends. It is fixed once, so inserting x and y after a in (a, b) gives a, x, y, b.
            Node before = where == AstNode.BEFORE ? anchor : where == AstNode.AFTER ? anchor.getNextSibling()
                    : where == AstNode.INTO_FIRST ? parent.getFirstChild() : null;
            for (Node node : nodes) {
                // Each node is deep-copied into the target document before it is placed.
                Node copy = document.importNode(node, true);
                // Attribute nodes are set on the parent element rather than inserted as children;
                // a non-element parent raises XUTY0022.
                if (copy.getNodeType() == Node.ATTRIBUTE_NODE) {
                    if (parent.getNodeType() != Node.ELEMENT_NODE)
                        throw new MinetraXQueryErrorException(info, "XUTY0022", "Only an element takes attributes");
                    ((Element) parent).setAttributeNodeNS((Attr) copy);
                } else {
                    parent.insertBefore(copy, before);
                }
            }
        }
    }

    private final class Rename extends Modification {
        private final Node node;
        private final QName name;

        Rename(Node node, QName name) {
            this.node = node;
            this.name = name;
        }

        @Override
        public Collection<? extends DomNodeBase> getModifiedNodes() {
            return Collections.singleton((DomNodeBase) node);
        }

        @Override
        public void apply(PendingUpdateList.ModificationState state) {
            Document document = node.getOwnerDocument();
            // The node is renamed in its owner document to the new namespace URI and the lexical
            // name that ElementConstructor.lexical builds.
            document.renameNode(node, name.getNamespaceURI(), ElementConstructor.lexical(name));
        }
    }
}
