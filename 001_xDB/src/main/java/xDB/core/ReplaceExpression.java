/*
 * Implements an updating replace function that defers its change. evaluate rejects document and
 * fragment targets and targets without a parent (or owning element, for attributes), collects the
 * replacement items as nodes, and queues a ReplaceNodeModification on the dynamic context,
 * returning an empty sequence. When the pending update list applies it, the modification inserts
 * the new nodes before the target, attaching attribute nodes to the parent element instead. It
 * then detaches the target and rejects a repeated replace of the same node, or a document left
 * with more than one root element.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

public class ReplaceExpression extends XQueryFunction{

    /**
     * Argument 0 is a single target node and argument 1 any item sequence. The same array is
     * returned for any arity, while isValidArgCount accepts exactly two arguments.
     */
    private final static SequenceType[] ARG_TYPES={SequenceType.SINGLE_NODE,
                                                   SequenceType.ITEM_SEQUENCE};

    @Override
    public ItemSequence evaluate(ExpressionInfo info, DynamicContext context,boolean ordered,ItemSequence[] args){
        /* Evaluate the argument */
        DomNodeBase target = args[0].nextItem().toNode();
        if (target.getNodeType() == Node.DOCUMENT_NODE ||
            target.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
            throw new MinetraXQueryErrorException(info, "XPTY0004",
                                                "Cannot replace a document node");
        }
        DomNodeBase parent;
        // An attribute's container comes from getOwner, the element holding it, not from
        // getParent.
        if (target.getNodeType() == Node.ATTRIBUTE_NODE) {
            parent = ((AttributeNode) target).getOwner();
        } else {
            parent = target.getParent();
        }
        // Fails here, before the replacement content is evaluated, so nothing is queued for an
        // unattached target.
        if (parent == null) {
            throw new MinetraXQueryErrorException(info, "XPTY0004",
                                                "The target node of a replace expression does not have a parent property");
        }
        // get the contents, these are en enumeration of nodes
        ArrayList<DomNodeBase> contents = new ArrayList<DomNodeBase>();
        // The content is converted against the target's owner document and drained until nextItem
        // returns null, so the list keeps the sequence order.
        ItemSequence contentRes =
            new ContentResults.ElementContentResult(context, args[1],
                                                    target.getOwnerDocumentNode(), true);
        Item replacement = contentRes.nextItem();
        while (replacement != null) {
            contents.add(replacement.toNode());
            replacement = contentRes.nextItem();
        }

        // Only recorded here; the tree changes later, when the pending update list applies the
        // modification.
        context.addModification(
            new ReplaceNodeModification(info, parent, target, contents), info);

        return new EmptySequence(info);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
	return ARG_TYPES;
    }

    public boolean isValidArgCount(int argc){
	return argc == ARG_TYPES.length;
    }

    @Override
    public boolean isUpdating() {
        return true;
    }

    public SequenceType getReturnType() {
        return SequenceType.EMPTY_SEQUENCE;
    }

    /**
     * Captures the parent, target and new nodes at evaluate time. getModifiedNodes reports only
     * the target, even though the parent also gains children.
     */
    static class ReplaceNodeModification
        extends Modification {

        private final DomNodeBase parentNode;
        private final DomNodeBase targetNode;
        private final ArrayList<DomNodeBase> contents;
        private final ExpressionInfo errorInfo;

        /**
         * Creates a replace node modification
         *
         * @param parentNode the parent of the target node
         * @param targetNode the node to replace
         * @param contents the nodes to place
         */
        public ReplaceNodeModification(ExpressionInfo info, final DomNodeBase parentNode,
                                       final DomNodeBase targetNode,
                                       final ArrayList<DomNodeBase> contents) {
            this.errorInfo = info;
            this.parentNode = parentNode;
            this.targetNode = targetNode;
            this.contents = contents;
        }

        @Override
        public Collection<? extends DomNodeBase> getModifiedNodes() {
            return Collections.singleton(targetNode);
        }

        @Override
        public void apply(final PendingUpdateList.ModificationState modState) {
            // A true result from markModified is treated as a second replace of the same target in
            // this update.
            if (modState.markModified(1, targetNode))
                throw new MinetraXQueryErrorException(
                    errorInfo, "XUDY0016", "Duplicate replace of node " + targetNode);

            // Check to see whether this would cause a document with more than one root element
            long elemCount = 0;
            // The count starts at 1 when the parent document already has a root element. Example:
            // replacing root R with one element gives 1 + 1 - 1 = 1 and passes; replacing it with
            // two elements gives 1 + 2 - 1 = 2 and fails below.
            if (parentNode.getNodeType() == Node.DOCUMENT_NODE) {
                DomNodeBase rootElem = ((DocumentNode) parentNode).getDocumentElement();
                if (rootElem != null) {
                    elemCount++;
                }
            }

            // insert the provided nodes before the node to replace
            for (DomNodeBase node: contents) {
                // Attribute nodes in the contents are attached to the parent rather than inserted
                // as children, which requires an element parent.
                if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                    if (parentNode.getNodeType() != Node.ELEMENT_NODE) {
                        throw new MinetraXQueryErrorException(
                            errorInfo, "XPTY0004",
                            "minetra:replace(): " +
                            "Cannot insert an attribute node into a non-element node, found a "
                            + parentNode.getNodeName());
                    }
                    // replace an attribute node
                    ((ElementNode) parentNode).attachAttribute((Attr) node);
                } else {
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        elemCount++;
                    }
                    // Inserting each node before the target places the replacement where the
                    // target was, in content order.
                    parentNode.insertChildBefore(node, targetNode);
                }
            }
            // either remove the attribute, or remove the regular node
            if (targetNode.getNodeType() == Node.ATTRIBUTE_NODE) {
                // The detach is skipped when the target attribute no longer has an owner at this
                // point.
                if (((AttributeNode)targetNode).getOwner() != null) {
                    ((ElementNode) parentNode).detachAttribute((Attr) targetNode);
                }
            } else {
                parentNode.detachChild(targetNode);
                if (targetNode.getNodeType() == Node.ELEMENT_NODE) {
                    elemCount--;
                }
            }
            // check for too many elems
            if (parentNode.getNodeType() == Node.DOCUMENT_NODE &&
                elemCount > 1) {
                throw new MinetraXQueryErrorException(
                    errorInfo, "XPTY0004", "minetra:replace(): replacement lead to more than one document root node");
            }
        }

        @Override
        public int getOrder() {
            return 2;
        }

    }
}
