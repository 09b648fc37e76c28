/*
 * Evaluates a replace expression into a pending update instead of changing nodes at once. The left
 * operand must yield a node, the target, and the right operand is built into content owned by the
 * target's document. In value mode the content nodes go into a ReplaceValueModification. Otherwise
 * the target's parent is found and the content goes into a ReplaceNodeModification. Either way the
 * update is queued on the dynamic context and an empty sequence is returned.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class ReplaceExpr extends BinaryExpression {
    private final boolean replaceValue;
    
    public ReplaceExpr(ExpressionInfo info, Argument e1, Argument e2, boolean valueOf){
        super(info, e1, e2);
        replaceValue = valueOf;
    }

    @Override
    public ItemSequence iterate(DynamicContext context, boolean ordered) {
        ItemSequence targetRes = left.iterate(context, ordered).checkType(info, "Target for replace expression", SequenceType.NODE, false);
        // Only the first item of the target sequence is used.
        DomNodeBase target = targetRes.nextItem().asNode();
        
        // Replacement content is built against the target's document.
        ContentResults.ElementContentResult contentRes = new ContentResults.ElementContentResult(context, right.iterate(context, ordered).checkType(info, "Source for replace expression", SequenceType.ITEM_SEQUENCE, false), target.getOwnerDocumentNode(), true);
        // In value mode the target may be any node type, and every content node is collected into
        // one modification.
        if (replaceValue) {
            ArrayList<UpdatableNode> nodes = new ArrayList<UpdatableNode>();
            for (DomNodeBase node = contentRes.nextItem(); node != null; node = contentRes.nextItem()) {
                nodes.add(node);
            }
            context.addPendingUpdate(new ReplaceValueExpression.ReplaceValueModification(info, target, nodes), info);
            return new EmptySequence(info);
        } else {
            DomNodeBase parent;
            // node types: 9 document, 11 document fragment, 2 attribute
            if (target.getNodeType() == Node.DOCUMENT_NODE ||
                    target.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
                throw new MinetraXQueryErrorException(info, "XPTY0004", "Cannot replace a document node");
            } else if (target.getNodeType() == Node.ATTRIBUTE_NODE) {
                // For an attribute, its owning element serves as the parent for the modification.
                parent = ((AttributeNode)target).getAttributeOwner();
            } else {
                parent = target.getParentLock();
            }
            
            // A target with neither parent nor owner is rejected before any content is read, so
            // nothing is queued.
            if (parent == null) {
                throw new MinetraXQueryErrorException(info, "XPTY0004", "The target node of a replace expression does not have a parent property");
            }
            ArrayList<DomNodeBase> contents = new ArrayList<DomNodeBase>();
            // Each replacement item is converted to a node before it is stored.
            for (Item replacement = contentRes.nextItem(); replacement != null; replacement = contentRes.nextItem()) {
                contents.add(replacement.asNode());
            }
            context.addPendingUpdate(new ReplaceExpression.ReplaceNodeModification(info, parent, target, contents), info);
        }
        
        return new EmptySequence(info);
    }

    @Override
    public SequenceType getStaticType(){
        return SequenceType.ITEM_SEQUENCE;
    }
}
