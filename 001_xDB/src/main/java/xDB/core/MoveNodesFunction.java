/*
 * Implements an updating query function that moves nodes under a target document or element node,
 * optionally before an anchor node. compute reads the target, the optional anchor and the source
 * nodes and checks the target kind. It does not change anything itself: it registers a
 * MoveModification with the dynamic context and returns an empty result. When the modification is
 * applied later, it detaches each source from its parent, imports it if it belongs to another
 * document, and inserts or appends it to the target.
 */
package xDB.core;

import com.google.common.collect.Lists;
import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Node;

public class MoveNodesFunction extends XQueryFunction {
    private static final SequenceType[] TYPES_2 = new SequenceType[]{SequenceType.SINGLE_NODE, SequenceType.NODE_SEQUENCE};
    /**
     * The three-argument form places an anchor argument between the target and the sources.
     */
    private static final SequenceType[] TYPES_3 = new SequenceType[]{SequenceType.SINGLE_NODE, SequenceType.ofNode((short) 502, (short) 3), SequenceType.NODE_SEQUENCE,};
    @Override
    public ItemSequence compute(ExpressionInfo info, DynamicContext context, boolean ordered, ItemSequence[] args) {
        DomNodeBase target = args[0].nextItem().asNode();
        DomNodeBase anchor = null;
        if (args.length == 3) {
            Item anchorVal = args[1].nextItem();
            // An empty anchor argument leaves anchor null, so apply appends to the end of the
            // target's children.
            if (anchorVal != null)anchor = anchorVal.asNode();
        }
        if (target.getNodeType() != Node.DOCUMENT_NODE && target.getNodeType() != Node.ELEMENT_NODE) {
            throw new MinetraXQueryErrorException(info, "XPTY0004", "Can only move into document and element nodes, but target is a " + target.getXQueryTypeName());
        }
        ArrayList<DomNodeBase> sources = Lists.newArrayList();
        // With two arguments the sources are argument 1, and with three they are argument 2. All
        // items are drained into a list now, because the modification runs later.
        ItemSequence sourcesResult = (args.length == 2) ? args[1] : args[2];
        for (Item value = sourcesResult.nextItem(); value != null; value = sourcesResult.nextItem()) {
            sources.add(value.asNode());
        }
        context.addModification(new MoveModification(target, anchor, sources), info);
        return new EmptyResult(info);
    }

    private static final class MoveModification extends Modification {
        private final DomNodeBase target;
        private final ArrayList<DomNodeBase> sources;
        private final DomNodeBase anchor;

        private MoveModification(DomNodeBase target, DomNodeBase anchor, ArrayList<DomNodeBase> sources) {
            this.target = target;
            this.anchor = anchor;
            this.sources = sources;
        }

        @Override
        public Collection<? extends DomNodeBase> getAffectedNodes() {
            // Copies the source list before adding the target, so the modification's own list
            // stays unchanged.
            ArrayList<DomNodeBase> affected = Lists.newArrayList(sources);
            affected.add(target);
            return affected;
        }

        @Override
        public void apply(PendingUpdateList.ModificationState modState) {
            DocumentNode targetDoc = target.ownerDocument();
            // Sources are handled in list order and each is inserted before the same anchor, so A
            // then B give A, B, anchor. Without an anchor they are appended in the same order.
            for (DomNodeBase node : sources) {
                DomNodeBase newChild = node;
                DomNodeBase parentNode = newChild.parent();
                if (parentNode != null){
                    // The node returned by detachChild is the one that is inserted below.
                    newChild = parentNode.detachChild(newChild);
                }
                if (newChild.ownerDocument() != null && !newChild.ownerDocument().equals(targetDoc)) {
                    // A node owned by a different document is imported deeply into the target's
                    // document, and the imported node is inserted in its place.
                    newChild = targetDoc.importNode(newChild, true);
                }
                if (anchor != null){
                    target.insertChildBefore(newChild, anchor);
                } else{
                    target.appendChildNode(newChild);
                }
                if (target.getNodeType() == Node.DOCUMENT_NODE){
                    // A move into a document node is recorded once per source, under the same kind
                    // code that getKind returns.
                    modState.record(4, target);
                }
            }
        }

        @Override
        public int getKind() {
            return 4;
        }
    }

    @Override
    public boolean isUpdating() {
        return true;
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return argc == 2 ? TYPES_2 : TYPES_3;
    }

    @Override
    public boolean isValidArgumentCount(int argc) {
        return argc == 2 || argc == 3;
    }

    @Override
    public SequenceType getStaticType() {
        return SequenceType.ANY_SEQUENCE;
    }
}
